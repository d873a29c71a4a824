/*
 * Checks the list operation that opens the approval record of a bill. Four list pages share one
 * viewrecord operation bound to ViewApprovalRecordOp. Each test selects rows, runs the operation,
 * and then reads either the child form or the queued client messages.
 */
package kd.bos.workflow.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.TestData;

class ViewApprovalRecordOpTest {

    /**
     * Builds the metadata entry of one list page in single-quote JSON, which TestData.use turns
     * into double quotes. The parameter is inserted as is, so it must itself be a JSON object.
     */
    private static String list(String id, String entity, String modelType, String parameter) {
        return "'" + id + "': {'viewType': 'list', 'entity': '" + entity + "', 'modelType': '" + modelType
            + "', 'operations': {'viewrecord': {'class': '" + ViewApprovalRecordOp.class.getName()
            + "', 'parameter': " + parameter + "}}}";
    }

    @BeforeEach
    void setUp() {
        // The detail lists reach the bill through the billid field. test_badlist has no
        // billIdField, and detail row 22 has no billid. Only bill 1 has a process instance.
        TestData.use("{'metadata': {" + list("test_billlist", "test_bill", "list", "{}") + ", "
            + list("test_moblist", "test_bill", "mobilelist", "{}") + ", "
            + list("test_detaillist", "test_detail", "list", "{'entityName': 'test_detail', 'billIdField': 'billid'}") + ", "
            + list("test_badlist", "test_detail", "list", "{'entityName': 'test_detail'}") + "},"
            + " 'test_bill': [{'id': 1}, {'id': 2}], 'test_detail': [{'id': 21, 'billid': 1}, {'id': 22}],"
            + " 'wf_hiprocinst': [{'id': 501, 'businesskey': '1', 'entitynumber': 'test_bill'}]}");
    }

    /**
     * Runs the operation on a fresh list and returns the queued commands as JSON, clearing them.
     */
    private String run(String listId, Object... rows) {
        IFormView view = Host.open(listId, null);
        Host.selectRows(view, rows);
        Host.runOperation(view, "viewrecord");
        return TestData.actions(view);
    }

    @Test
    void opensTheApprovalRecordOfThePickedBill() {
        IFormView view = Host.open("test_billlist", null);
        Host.selectRows(view, 1);
        Host.runOperation(view, "viewrecord");
        FormView record = ((FormView) view).getChildren().get(0);
        assertEquals("wf_approvalrecord", record.getFormId());
        // The record form gets the bill id as a string business key, together with the entity
        // number.
        assertEquals("1", record.getFormShowParameter().getCustomParam("businessKey"));
        assertEquals("test_bill", record.getFormShowParameter().getCustomParam("entityNumber"));
        // A detail row resolves to its bill through billid, here row 21 to bill 1.
        assertTrue(run("test_detaillist", 21).contains("wf_approvalrecord"));
    }

    @Test
    void refusesMobilePagesMissingRowsBillsWithoutProcessAndBadConfigurations() {
        // A mobile list is refused before any row check.
        assertTrue(run("test_moblist", 1).contains("移动端不支持查看审批记录操作"));
        assertTrue(run("test_billlist").contains("请选择一行数据"));
        // Bill 2 exists but has no process instance row.
        assertTrue(run("test_billlist", 2).contains("该单据没有流程审批记录"));
        // A missing billIdField counts as a configuration error.
        assertTrue(run("test_badlist", 21).contains("操作配置异常"));
        // Row 22 has no billid value.
        assertTrue(run("test_detaillist", 22).contains("单据id字段数据为空"));
    }
}
