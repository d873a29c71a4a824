/*
 * Exercises the workflow form service from the service factory in two ways. It opens flowcharts on
 * a parent page, and it turns QFilter lists and order-by text into SQL fragments for to-handle and
 * handled task queries. settings rewrites the data file, so switches stored in wf_setting take
 * effect for calls made after it. only unwraps a result map that must hold exactly one SQL string
 * keyed to its parameter list.
 */
package kd.bos.workflow.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.TestData;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.impl.ServiceFactory;

class WorkflowFormServiceImplTest {

    /**
     * Built before any setUp runs, so the switch tests below depend on the service reading
     * wf_setting at call time.
     */
    private final WorkflowFormService service = ServiceFactory.getService(WorkflowFormService.class);

    /**
     * Writes one true-valued wf_setting row per flag. It also writes two process instances for
     * bill 1 of test_bill: 501 on definition 77 and 502 on definition 78.
     */
    private static void settings(String... flags) {
        StringBuilder rows = new StringBuilder();
        for (String flag : flags) {
            // Puts a comma before every row except the first.
            rows.append(rows.length() == 0 ? "" : ",").append("{'key': '").append(flag).append("', 'value': true}");
        }
        TestData.use("{'metadata': {'test_parent': {}}, 'wf_setting': [" + rows + "],"
            + " 'wf_hiprocinst': [{'id': 501, 'businesskey': '1', 'entitynumber': 'test_bill', 'processdefinitionid': 77},"
            + " {'id': 502, 'businesskey': '1', 'entitynumber': 'test_bill', 'processdefinitionid': 78}]}");
    }

    private static List<QFilter> filters(QFilter... filters) {
        return new ArrayList<>(Arrays.asList(filters));
    }

    /**
     * Fails unless exactly one SQL string is present, then returns it followed by its parameter
     * list, in the form "col = ? [value]".
     */
    private static String only(Map<String, List<Object>> sql) {
        assertEquals(1, sql.size());
        return sql.keySet().iterator().next() + " " + sql.values().iterator().next();
    }

    @BeforeEach
    void setUp() {
        settings();
    }

    @Test
    void viewsTheFlowchartOfABillAProcessDefinitionOrAProcessInstance() {
        IFormView parent = Host.open("test_parent", null);
        // By bill: of the two instances of bill 1, the chart shows 502, not 501.
        service.viewFlowchart(1, "test_bill", parent.getPageId(), null, null);
        // By process definition id alone.
        service.viewFlowchart(null, null, parent.getPageId(), null, 90L);
        // By instance: 501 leads to its definition, 77.
        service.viewFlowchartWithProcInstId(parent.getPageId(), null, 501L);
        List<FormView> charts = ((FormView) parent).getChildren();
        assertEquals(3, charts.size());
        // The Object cast makes assertEquals compare boxed values.
        assertEquals(502L, (Object) charts.get(0).getFormShowParameter().getCustomParam("processInstanceId"));
        assertEquals(90L, (Object) charts.get(1).getFormShowParameter().getCustomParam("processDefinitionId"));
        assertEquals(77L, (Object) charts.get(2).getFormShowParameter().getCustomParam("processDefinitionId"));

        TestData.actions(parent);
        // An instance id of 0 counts as missing: a message is queued and no chart opens.
        service.viewFlowchartWithProcInstId(parent.getPageId(), null, 0L);
        assertTrue(TestData.actions(parent).contains("流程实例id为空"));
        assertEquals(3, charts.size());
        // An unknown page id throws.
        assertThrows(WFIllegalArgumentException.class, () -> service.viewFlowchart(1, "x", "nopage", null, null));
        // An empty business key with a definition id of 0 throws.
        assertThrows(WFIllegalArgumentException.class, () -> service.viewFlowchart("", "x", parent.getPageId(), null, 0L));
    }

    @Test
    void toHandleFiltersBecomeSqlWithParameters() {
        // No filters give an empty map.
        assertTrue(service.buildToHandleFilter("toHandle", "x", filters(), true, false).isEmpty());
        // Traced: createdate maps to alias c and bizamount to alias a, and the AND pair is wrapped
        // in parentheses. subject expands to two columns joined by OR, so its one value appears
        // twice among the parameters.
        assertEquals("(c.fcreatedate > ? and a.fbizamount >= ?) and (b.FSUBJECT like ? or cl.fcurrentsubject like ?) [2026-12-01, 10, %报销%, %报销%]",
            only(service.buildToHandleFilter("toHandle", "wf_msg_center",
                filters(new QFilter("createdate", ">", "2026-12-01").and(new QFilter("bizamount", ">=", 10)),
                    new QFilter("subject", "like", "%报销%")), true, false)));
        // With the last flag true under transferToHandle, createdate moves to alias a, sendername
        // becomes c.fassignee, and subject matches b.FSUBJECT only.
        assertEquals("a.fcreatedate > ? and c.fassignee = ? and b.FSUBJECT = ? [2026-12-01, 张三, x]",
            only(service.buildToHandleFilter("transferToHandle", "wf_msg_center",
                filters(new QFilter("createdate", ">", "2026-12-01"), new QFilter("sendername", "=", "张三"),
                    new QFilter("subject", "=", "x")), true, true)));
        // Under delegateToHandle, sendername maps to b.fsendername.
        assertEquals("b.fsendername = ? [张三]", only(service.buildToHandleFilter("delegateToHandle", null,
            filters(new QFilter("sendername", "=", "张三")), false, false)));
        // An empty value becomes "is null or equals an empty string" on both subject columns, with
        // two empty parameters.
        assertEquals("((b.FSUBJECT is null or b.FSUBJECT = ?) and (cl.fcurrentsubject is null or cl.fcurrentsubject = ?)) [, ]",
            only(service.buildToHandleFilter("toHandle", null, filters(new QFilter("subject", "=", QEmptyValue.value)), false, false)));
        // With ftlike, the part after # names the fields to search, here subject and billno. That
        // gives three LIKE columns, each with the value wrapped as %a%.
        assertEquals("(b.FSUBJECT like ? or cl.fcurrentsubject like ? or a.fbillno like ?) [%a%, %a%, %a%]",
            only(service.buildToHandleFilter("toHandle", null, filters(new QFilter("billno", "ftlike", "a#subject,billno")), false, false)));
    }

    @Test
    void businessFieldsMapToTheirTablesAndExtendedOnesOnlyWhenAllowed() {
        // bizremark sits on alias b, and bizorg on alias d as fbizorgid.
        assertEquals("b.fbizremark = ? and d.fbizorgid = ? [r, 5]", only(service.buildToHandleFilter("toHandle", null,
            filters(new QFilter("bizremark", "=", "r"), new QFilter("bizorg", "=", 5)), false, true)));
        // An extended task field is rejected while allowExtendTaskFields is off.
        assertThrows(WFIllegalArgumentException.class, () -> service.buildToHandleFilter("toHandle", null,
            filters(new QFilter("bizextcode", "=", "e")), false, true));
        // With the switch on, bizextcode maps to a.fbizextcode.
        settings("allowExtendTaskFields");
        assertEquals("a.fbizextcode = ? [e]", only(service.buildToHandleFilter("toHandle", null,
            filters(new QFilter("bizextcode", "=", "e")), false, true)));
    }

    @Test
    void handledFiltersWithAndWithoutSingleTableQuery() {
        // In the default handled query, subject is ORed across b.FSUBJECT and e.fcurrentsubject,
        // and sendername matches b.fassignee.
        assertEquals("(b.FSUBJECT = ? or e.fcurrentsubject = ?) and c.fcreatedate > ? and b.fassignee = ? [x, x, 1, 张三]",
            only(service.buildHandledTaskFilter("transferHandled", filters(new QFilter("subject", "=", "x"),
                new QFilter("createdate", ">", 1), new QFilter("sendername", "=", "张三")), false)));
        // With these switches on, subject and the sender format use alias b, bizorg uses f, and
        // endtime becomes a.ftime.
        settings("hiTaskSingleTableQuery", "updateHiTaskToHiCommentComplete", "displaySetting");
        assertEquals("b.fcurrentsubject <> ? and b.fsendernameformat = ? and f.fbizorgid = ? and a.ftime < ? [x, 张三, 5, 9]",
            only(service.buildHandledTaskFilter("handled", filters(new QFilter("subject", "<>", "x"),
                new QFilter("sendername", "=", "张三"), new QFilter("bizorg", "=", 5), new QFilter("endtime", "<", 9)), true)));
    }

    @Test
    void orderByBecomesSqlAndBadDirectionsAreDropped() {
        // Each field maps to its aliased column, and the result keeps a leading space.
        assertEquals(" c.fcreatedate desc,a.fbillno asc", service.buildOrderByToSql("toHandle", "createdate desc,billno asc"));
        // A pair whose direction is neither asc nor desc is dropped, and the other pairs are kept.
        assertEquals(" a.fcreatedate desc", service.buildOrderByToSql("delegateToHandle", "createdate desc,billno drop"));
        assertEquals(" b.fbizremark asc", service.buildOrderByToSql("transferToHandle", "bizremark asc"));
        assertEquals(" a.fendtime desc", service.buildOrderByToSql("handled", "endtime desc"));
        // When every pair is dropped, the result is empty.
        assertEquals("", service.buildOrderByToSql("handled", "endtime sideways"));
        // An unknown query type gives an empty string.
        assertEquals("", service.buildOrderByToSql("other", "endtime desc"));
        // Null input returns null, not an empty string.
        assertEquals(null, service.buildOrderByToSql("handled", null));
    }
}
