/*
 * Tests an action dispatcher that is called with a page id, an action name and a map of string
 * parameters. It creates or opens workflows from a JSON flow, describes the fields of a bill, and
 * opens models or builds model URLs. The action names used here match regardless of case. Results
 * come back as a string map whose keys depend on the action. The data file holds one bill with two
 * amount fields, one of them in an entry, an existing model 300 for that bill, and a form-meta row
 * E1.
 */
package kd.bos.workflow.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.DataStore;
import kd.bos.workflow.TestData;

class WFGPTDesignerActionTest {

    private final WFGPTDesignerAction action = new WFGPTDesignerAction();

    @BeforeEach
    void setUp() {
        // ide_bizflowdesigner is registered only so that its refusal can be tested.
        TestData.use("{'metadata': {'test_parent': {}, 'ide_bizflowdesigner': {}, 'test_bill': {'name': '费用报销单',"
            + " 'displayName': '费用报销单', 'fields': {'applier': {'type': 'TextProp', 'displayName': '申请人'},"
            + " 'amount': {'type': 'AmountProp', 'displayName': '金额'}},"
            + " 'entries': {'items': {'displayName': '明细', 'fields': {'itemamount': {'type': 'AmountProp', 'displayName': '金额'}}}}}},"
            + " 'wf_model': [{'id': 300, 'entitynumber': 'test_bill', 'elements': [{'id': 'node_1', 'name': '开始'}]}],"
            + " 'bos_formmeta': [{'id': 'E1', 'number': 'test_bill'}]}");
    }

    /**
     * Expects an even number of arguments, alternating key and value.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static IFormView designer(String modelId) {
        // Opens the workflow designer on the given model id.
        return Host.open("ide_workflowdesigner", Collections.singletonMap("id", modelId));
    }

    private static String flow(String entityNumber) {
        // A two-node flow in which only the first node has an id; the second is expected to be
        // named node_2.
        return "{\"entityNumber\": \"" + entityNumber + "\", \"nodes\": [{\"id\": \"node_1\", \"name\": \"提交\"}, {\"name\": \"审批\"}]}";
    }

    @Test
    void createWorkflowReloadsReopensOrLinks() {
        IFormView view = designer("300");
        // On its own designer with the same entity, model 300 is reloaded in place and keeps its
        // id.
        Map<String, String> ret = action.invokeAction(view.getPageId(), "CREATE_WORKFLOW", params("inputJSON", flow("test_bill")));
        assertEquals("300", ret.get("modelId"));
        assertTrue(ret.get("actionresult").contains("loadData") && ret.get("actionresult").contains("node_2"));
        assertEquals("工作流已创建完成", ret.get("msginfo"));

        // A different entity on the same designer opens in the current form and stores a second
        // model row.
        ret = action.invokeAction(view.getPageId(), "create_workflow", params("inputJSON", flow("other_bill")));
        assertTrue(ret.get("actionresult").contains("InCurrentForm"));
        assertEquals(2, DataStore.rows("wf_model").size());

        IFormView other = Host.open("test_parent", null);
        // From a page that is not a designer, a model URL comes back instead.
        ret = action.invokeAction(other.getPageId(), "CREATE_WORKFLOW", params("inputJSON", flow("test_bill")));
        assertTrue(ret.get("modelurl").contains("\"entityNumber\":\"test_bill\""));

        // Empty input JSON yields a failure message, not an exception.
        ret = action.invokeAction(view.getPageId(), "CREATE_WORKFLOW", params("inputJSON", "{}"));
        assertTrue(ret.get("msginfo").startsWith("工作流创建失败"));
        // The extra test parameter turns that failure into a thrown exception.
        assertThrows(RuntimeException.class, () -> action.invokeAction(view.getPageId(), "CREATE_WORKFLOW",
            params("inputJSON", "{}", "test", "1")));
    }

    @Test
    void getDataAndFieldNamesDescribeTheBill() {
        IFormView view = designer("300");
        // Names are matched by caption. The amount caption matches both the header field and the
        // entry field, and the entry field is reported as items.itemamount.
        Map<String, String> ret = action.invokeAction(view.getPageId(), "GET_DATA", params("fieldNames", "申请人,金额"));
        assertEquals("费用报销单", ret.get("billname"));
        assertEquals("费用报销单的entityNumber是test_bill\r\n申请人字段: applier\r\n金额字段: amount\r\n金额字段: items.itemamount\r\n",
            ret.get("bill_detail"));
        // fieldNames may also be JSON with a fieldName key.
        ret = action.invokeAction(view.getPageId(), "GET_DATA", params("fieldNames", "{\"fieldName\": \"申请人\"}"));
        assertTrue(ret.get("bill_detail").endsWith("申请人字段: applier\r\n"));
        // Returns the captions, each followed by a comma.
        assertEquals("申请人,金额,", action.invokeAction(view.getPageId(), "GET_BILLFIELDNAMES", null).get("fieldNames"));

        // A page naming an unknown entity, and a page naming none, both throw.
        IFormView unknown = Host.open("test_parent", Collections.singletonMap("entityNumber", "nope"));
        assertThrows(KDBizException.class, () -> action.invokeAction(unknown.getPageId(), "GET_DATA", params()));
        IFormView none = Host.open("test_parent", null);
        assertThrows(KDBizException.class, () -> action.invokeAction(none.getPageId(), "GET_BILLFIELDNAMES", params()));
    }

    @Test
    void openWorkflowAndModelUrl() {
        IFormView view = designer("x");
        // The model opens on the main console in a new window.
        String opened = action.invokeAction(view.getPageId(), "openWorkFlow", params("modelId", "300", "entityNumber", "test_bill"))
            .get("actionresult");
        assertTrue(opened.contains("pc_main_console") && opened.contains("NewWindow"));
        // A non-numeric model id throws.
        assertThrows(KDBizException.class, () -> action.invokeAction(view.getPageId(), "openWorkFlow", params("modelId", "abc")));

        // The form-meta id E1 is resolved to its entity number to build the URL.
        String url = action.invokeAction(view.getPageId(), "CREATE_WORKFLOWURL", params("entityId", "E1", "modelId", "300"))
            .get("modelurl");
        assertTrue(url.contains("\"modelId\":\"300\"") && url.contains("\"entityNumber\":\"test_bill\""));
        // Once the page cache holds an entityId, the call without a modelId throws.
        view.getPageCache().put("entityId", "3C49T1SYEL3Z");
        assertThrows(KDBizException.class, () -> action.invokeAction(view.getPageId(), "CREATE_WORKFLOWURL", params("entityId", "E1")));
        // Unknown actions return null.
        assertEquals(null, action.invokeAction(view.getPageId(), "unknown", params()));
    }

    @Test
    void theBusinessFlowDesignerPageIsRefused() {
        // The business flow designer page is refused, and so is an unknown page id.
        IFormView view = Host.open("ide_bizflowdesigner", null);
        assertThrows(KDBizException.class, () -> action.invokeAction(view.getPageId(), "GET_DATA", params()));
        assertThrows(KDBizException.class, () -> action.invokeAction("nopage", "GET_DATA", params()));
    }
}
