/*
 * Drives the mobile approval page wf_approvalpage_mob through Host against in-memory data for
 * process 5001, which has a finished submit task 9000 and a running audit task 9001 at node
 * audit1. Each test loads data through data or toHandle, then opens the page with a task id and a
 * list type. The checks read the actions text sent to the view, the button keys cached under
 * btnkeys, and the rows DataStore holds after clicks. Child forms such as the opinion, deal, user
 * list, add-sign and feedback pages are reached through newestChild, and their OK or close results
 * come back to the page, which then updates its cache or the stored rows.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.bos.workflow.TestData;

class ApprovalPageMobPluginTest {

    /**
     * Three decisions, one each of the approve, reject and terminate audit types. The text has no
     * surrounding brackets so tests can append more decisions after a comma.
     */
    private static final String DECISIONS = "{'number': 'Consent', 'name': '同意', 'auditType': 'approve'},"
        + " {'number': 'reject1', 'name': '驳回', 'auditType': 'reject'}, {'number': 'term', 'name': '终止', 'auditType': 'terminate'}";

    /**
     * Task 9001 waits at node audit1 of process 5001 (bill B1, started by 1002 at node submit).
     */
    private static void data(String user, String lang, String decisions, String task, String participants, String more) {
        // Builds the data set from one JSON-like text with single quotes. user and lang fill the
        // request context, decisions become audit1's decision options, task is appended inside the
        // wf_task row, participants fills wf_participant, and more is appended at the top level.
        TestData.use("{'context': {'userId': '" + user + "', 'lang': '" + lang + "'},"
            + " 'bos_user': [{'id': 1001, 'name': '张三', 'avatar': '/a/1001.png'}, {'id': 1002, 'name': '李四', 'avatar': '/a/1002.png'},"
            + " {'id': 1003, 'name': '王五', 'avatar': '/a/1003.png', 'enable': " + !"1003".equals(user) + "}],"
            + " 'wf_setting': [{'key': 'yunzhijiaEnable', 'value': true}, {'key': 'mBillSummaryIsSupportExtendBtns', 'value': true}], 'bill_test': [{'id': 'B1', 'billno': 'T-001'}],"
            + " 'wf_hiprocinst': [{'id': 5001, 'businesskey': 'B1', 'entitynumber': 'bill_test', 'processdefinitionid': 7001, 'starterid': 1002}],"
            + " 'wf_execution': [{'id': 5001, 'processinstanceid': 5001}],"
            + " 'wf_processdefinition': [{'id': 7001, 'entitynumber': 'bill_test', 'elements': [{'id': 'submit', 'name': '提交', 'type': 'UserTask'},"
            + " {'id': 'audit1', 'name': '部门审批', 'type': 'AuditTask', 'decisionOptions': [" + decisions + "],"
            + " 'extendBtns': [{'operationNumber': 'Audit2', 'btnName': '审核2', 'displayType': 'mobile'},"
            + " {'operationNumber': 'pcop', 'btnName': 'PC按钮', 'displayType': 'pc'}],"
            + " 'allowTransfer': true, 'allowCirculation': true, 'allowCoordinate': true, 'allowAddSign': true}]}],"
            + " 'wf_hitaskinst': [{'id': 9000, 'processinstanceid': 5001, 'processdefinitionid': 7001, 'taskdefinitionkey': 'submit',"
            + " 'name': '提交', 'businesskey': 'B1', 'entitynumber': 'bill_test', 'assigneeid': 1002, 'endtime': '2026-01-01 10:00:00'}],"
            + " 'wf_task': [{'id': 9001, 'processinstanceid': 5001, 'processdefinitionid': 7001, 'taskdefinitionkey': 'audit1',"
            + " 'name': '部门审批', 'businesskey': 'B1', 'entitynumber': 'bill_test', 'entityname': '测试单', 'billno': 'T-001',"
            + " 'subject': '测试单 T-001', 'starterid': 1002, 'executionid': 5001" + task + "}],"
            + " 'wf_participant': [" + participants + "],"
            + " 'wf_feedback': [{'id': 801, 'businesskey': 'B1', 'creatorid': 1001, 'feedbackmsg': '补充说明'}]" + more + "}");
    }

    /**
     * Covers the common case where users 1001 and 1003 are both participants of task 9001, next to
     * the single wf_feedback row 801 by 1001.
     */
    private static void toHandle(String user, String lang, String decisions, String task) {
        data(user, lang, decisions, task, "{'id': 1, 'taskid': 9001, 'userid': 1001, 'type': 'participant'},"
            + " {'id': 2, 'taskid': 9001, 'userid': 1003, 'type': 'participant'}", "");
    }

    /**
     * Opens the page for one task as seen from one list: toHandle, handled or toApply.
     */
    private static IFormView open(String taskId, String type, String... moreParams) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("type", type);
        // Extra parameters are read in key/value pairs. ("onlyView", "true") puts onlyView=true,
        // and a trailing key with no value is dropped because the loop requires i + 1 to stay
        // inside the array.
        for (int i = 0; i + 1 < moreParams.length; i += 2) {
            params.put(moreParams[i], moreParams[i + 1]);
        }
        return Host.open("wf_approvalpage_mob", params);
    }

    /**
     * Returns the child the page showed most recently, which is the dialog a click has just
     * opened. Calling it when there are no children throws, because it reads index -1.
     */
    private static FormView newestChild(IFormView view) {
        List<FormView> children = ((FormView) view).getChildren();
        return children.get(children.size() - 1);
    }

    @Test
    void opensAToHandleTaskWithItsDecisionsAndMoreButtons() {
        // User 1001 is a participant of task 9001, and zh_CN appears in the state image name
        // checked below.
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        String actions = TestData.actions(view);
        assertTrue(actions.contains("\"key\":\"Consent\""));
        assertTrue(actions.contains("\"key\":\"mbaritem_reject\"") && actions.contains("{\"key\":\"term\",\"title\":\"终止\"}"));
        // Only the extend button whose displayType is mobile appears; the pc one is left out.
        assertTrue(actions.contains("{\"key\":\"Audit2\",\"title\":\"审核2\"}") && !actions.contains("pcop"));
        // The title joins the starter's name (user 1002) with the entity name, and the state image
        // name carries the request language.
        assertTrue(actions.contains("\"value\":\"李四的测试单\"") && actions.contains("state_pending_zh_CN"));
        // btnkeys lists the keys in display order, each followed by a comma, so the text ends with
        // a comma. The decision number Consent appears here as consent, while reject1 and term
        // keep their case.
        assertEquals("mbaritem_reject,consent,reject1,term,groupdiscuss,Audit2,btntransfer,btncirculation,btncoordinate,btnaddsign,"
            + "btnviewflowchart,btnprecomputator,mbaritem_more,", view.getPageCache().get("btnkeys"));
        // The approve decision is cached as name, number and audit type joined by _and_, in that
        // order.
        assertEquals("同意_and_Consent_and_approve", view.getPageCache().get("consentmobMode"));
    }

    @Test
    void severalApprovalsGoIntoADropdownAndASuspendedTaskHidesTransfer() {
        // This adds a second approve decision and a suspensionstate of 2 to the base data.
        toHandle("1001", "zh_TW", DECISIONS + ", {'number': 'agree2', 'name': '同意2', 'auditType': 'approve'}",
            ", 'suspensionstate': 2");
        IFormView view = open("9001", "toHandle");
        String actions = TestData.actions(view);
        // With two approve decisions, they are grouped under the mbaritem_approval dropdown
        // instead of a single button.
        assertTrue(actions.contains("\"key\":\"mbaritem_approval\"") && actions.contains("{\"key\":\"agree2\",\"title\":\"同意2\"}"));
        assertTrue(actions.contains("zh_TW"));
        assertFalse(view.getPageCache().get("btnkeys").contains("btntransfer"));
        // Circulation, picked from the more menu, opens a bos_user form as a child.
        Host.itemClick(view, "btncirculation", "mbaritem_more");
        assertEquals("bos_user", newestChild(view).getFormId());
        // On the suspended task, picking an approval gives the suspended-task tip.
        Host.itemClick(view, "agree2", "mbaritem_approval");
        assertTrue(TestData.actions(view).contains("该任务为挂起状态"));
    }

    @Test
    void aMissingTaskTellsTheUserAndClosesThePage() {
        toHandle("1001", "en_US", DECISIONS, "");
        // No task has id 9999, so the page shows a message whose callback id is callBack_withdraw.
        // Answering OK to that message closes the page.
        IFormView view = open("9999", "toHandle");
        assertTrue(TestData.actions(view).contains("\"callBackId\":\"callBack_withdraw\""));
        Host.answer(view, MessageBoxResult.OK);
        assertTrue(TestData.actions(view).contains("\"close\""));
    }

    @Test
    void handledAndAppliedTasksShowWithdrawWhileTheProcessRuns() {
        // User 1002 handled submit task 9000 and started process 5001, so the same user can open
        // the page both as handled and as applied.
        toHandle("1002", "en_US", DECISIONS, "");
        IFormView view = open("9000", "handled");
        assertTrue(view.getPageCache().get("btnkeys").startsWith("btnwithdraw,"));
        assertTrue(TestData.actions(view).contains("processing_en_US"));
        // As the starter, the toApply page offers withdraw and a reminder, with no decision
        // buttons.
        view = open("9001", "toApply");
        assertEquals("btnwithdraw,btnreminder,btnviewflowchart,btnprecomputator,mbaritem_more,", view.getPageCache().get("btnkeys"));
        Host.click(view, "btnwithdraw");
        // Confirming the withdraw deletes running task 9001 from wf_task.
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(TestData.actions(view).contains("showSuccessNotification"));
        assertTrue(DataStore.rows("wf_task").isEmpty());

        // Once task 9001 is gone from wf_task, withdraw is no longer offered for the handled task.
        view = open("9000", "handled");
        assertEquals("btnviewflowchart,mbaritem_more,", view.getPageCache().get("btnkeys"));
    }

    @Test
    void endedProcessesViewModeAndCoordinateTasks() {
        toHandle("1002", "zh_CN", DECISIONS, "");
        // The row map is changed in place, so each later open of the page reads the new endtime
        // and deletereason.
        Map<String, Object> procInst = DataStore.rows("wf_hiprocinst").get(0);
        procInst.put("endtime", "2026-12-02 10:00:00");
        IFormView view = open("9000", "handled");
        assertTrue(TestData.actions(view).contains("\"key\":\"imageap_comp\",\"value\":\"/icons/mobile/wf/state_complete_zh_CN.png\""));
        // With an end time plus this delete reason, the state image switches from complete to not
        // passed.
        procInst.put("deletereason", "terminate end event");
        view = open("9000", "handled");
        assertTrue(TestData.actions(view).contains("state_notpass_zh_CN"));

        // When 1001 is only a coordinate participant, the buttons lead with the coordinate menu
        // instead of the decisions.
        data("1001", "zh_CN", DECISIONS, "", "{'id': 1, 'taskid': 9001, 'userid': 1001, 'type': 'coordinate'}", "");
        view = open("9001", "toHandle");
        assertTrue(view.getPageCache().get("btnkeys").startsWith("mbaritem_coordinate,"));
        // The onlyView parameter leaves only group discussion, flowchart and precomputator, with
        // no more menu.
        view = open("9001", "toHandle", "onlyView", "true");
        assertEquals("groupdiscuss,btnviewflowchart,btnprecomputator,", view.getPageCache().get("btnkeys"));
    }

    @Test
    void decisionsOpenTheOpinionFormAndTerminateCompletesTheTask() {
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        // The opinion child receives the task id and the decision's audit type as custom
        // parameters.
        Host.click(view, "consent");
        FormView opinion = newestChild(view);
        assertEquals("wf_approvalopiniondet_mob", opinion.getFormId());
        assertEquals("9001", opinion.getFormShowParameter().getCustomParam("taskid"));
        assertEquals("approve", opinion.getFormShowParameter().getCustomParam("auditType"));

        // The reject decision passes the nodes it can go back to in getNextNodeMap; submit is the
        // only earlier node in the process.
        Host.itemClick(view, "reject1", "mbaritem_reject");
        Map<String, Object> next = newestChild(view).getFormShowParameter().getCustomParam("getNextNodeMap");
        assertTrue(next.toString().contains("submit"));

        Host.itemClick(view, "term", "mbaritem_reject");
        // Closing the terminate child with null return data leaves the task in place; closing it
        // with an opinion text terminates and removes the task.
        Host.closeChild(view, null);
        assertEquals(1, DataStore.rows("wf_task").size());
        Host.itemClick(view, "term", "mbaritem_reject");
        Host.closeChild(view, "不同意");
        assertTrue(TestData.actions(view).contains("终止成功"));
        assertTrue(DataStore.rows("wf_task").isEmpty());
    }

    @Test
    void approvingOnTheOpinionPageCompletesTheTaskUnlessTheEngineRefuses() {
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        Host.click(view, "Consent");
        FormView opinion = newestChild(view);
        Host.edit(opinion, "opinion", "同意");
        // The task is suspended after the opinion form has opened, so the state is checked again
        // on OK, and the form stays open with a tip.
        DataStore.rows("wf_task").get(0).put("suspensionstate", 2);
        Host.click(opinion, "btnok");
        assertTrue(TestData.actions(opinion).contains("任务已挂起") && !opinion.isClosed());

        DataStore.rows("wf_task").get(0).remove("suspensionstate");
        Host.click(opinion, "btnok");
        // Completing the task removes it from wf_task and adds a second wf_hitaskinst row, after
        // the submit row, marked approve. The opinion text is stored as a wf_hicomment message.
        assertTrue(DataStore.rows("wf_task").isEmpty());
        assertEquals("approve", DataStore.rows("wf_hitaskinst").get(1).get("handlestate"));
        assertEquals("同意", DataStore.rows("wf_hicomment").get(0).get("message"));
        // The parent page switches to view-only once its task is done.
        assertEquals("true", view.getPageCache().get("onlyView"));
    }

    @Test
    void rejectWithoutANodeToGoBackToIsRefused() {
        // The extra text repeats the wf_hitaskinst key with an empty list. The test relies on this
        // later value replacing the submit history, so there is no node to reject back to.
        data("1001", "zh_CN", DECISIONS, "", "{'id': 1, 'taskid': 9001, 'userid': 1001, 'type': 'participant'}",
            ", 'wf_hitaskinst': []");
        IFormView view = open("9001", "toHandle");
        Host.itemClick(view, "reject1", "mbaritem_reject");
        assertTrue(TestData.actions(view).contains("没有可驳回的节点"));
    }

    @Test
    void transferAndCoordinatePickUsersAndCheckThem() {
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        Host.itemClick(view, "btntransfer", "mbaritem_more");
        // Selecting user 1003 in the picker and closing it opens the transfer deal page, with that
        // user in nextNodeMapList.
        Host.selectRows(newestChild(view), 1003);
        Host.closeChild(view, null);
        FormView deal = newestChild(view);
        assertEquals("wf_approvaldealpagemobile", deal.getFormId());
        assertTrue(deal.getFormShowParameter().getCustomParam("nextNodeMapList").toString().contains("returnDataUserId=1003"));

        // User 1003 is already a participant of task 9001 (see toHandle), so coordinating with
        // that user is refused with a tip.
        Host.itemClick(view, "btncoordinate", "mbaritem_more");
        Host.selectRows(newestChild(view), 1003);
        Host.closeChild(view, null);
        assertTrue(TestData.actions(view).contains("为任务的参与人"));

        // This uses the deal page opened earlier. Its OK makes 1003 the first participant row and
        // logs a transfer comment.
        Host.click(deal, "btnok");
        assertEquals(1003L, DataStore.rows("wf_participant").get(0).get("userid"));
        assertEquals("transfer", DataStore.rows("wf_hicomment").get(0).get("type"));
    }

    @Test
    void aReminderFromTheDealPageIsLogged() {
        toHandle("1002", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toApply");
        Host.click(view, "btnreminder");
        // Confirming the reminder opens a deal page, where the opinion is typed and sent with OK.
        Host.answer(view, MessageBoxResult.Yes);
        FormView deal = newestChild(view);
        Host.edit(deal, "opinion", "请尽快处理");
        Host.click(deal, "btnok");
        assertEquals(2, DataStore.rows("wf_operationlog").size());
        assertEquals("请尽快处理", DataStore.rows("wf_operationlog").get(0).get("opinion"));
    }

    @Test
    void addSignBeforeHandsTheTaskToTheSignersFirst() {
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        Host.itemClick(view, "btnaddsign", "mbaritem_more");
        FormView addSign = newestChild(view);
        // OK with no signer chosen is refused with a tip.
        Host.click(addSign, "btnok");
        assertTrue(TestData.actions(addSign).contains("请选择加签人"));
        Host.edit(addSign, "addsignuser", "1002");
        Host.click(addSign, "btnok");
        // The current user's row, the first one, becomes addsignafter, and signer 1002 is added as
        // a third row after the two from toHandle.
        assertEquals("addsignafter", DataStore.rows("wf_participant").get(0).get("type"));
        assertEquals(1002L, DataStore.rows("wf_participant").get(2).get("userid"));
        assertEquals("true", view.getPageCache().get("onlyView"));
    }

    @Test
    void feedbackRecallAndDisabledAccounts() {
        toHandle("1001", "zh_CN", DECISIONS, "");
        IFormView view = open("9001", "toHandle");
        Host.click(view, "labelap_addfeedback");
        FormView feedback = newestChild(view);
        Host.click(feedback, "btnok");
        assertTrue(TestData.actions(feedback).contains("请填写附加说明"));
        Host.edit(feedback, "feedbackmsg", "已核对");
        Host.click(feedback, "btnok");
        // The new feedback is appended as row 1, after the existing row 801, under the current
        // user's name.
        assertEquals("张三", view.getModel().getValue("feedback_username", 1));
        assertEquals("已核对", view.getModel().getValue("feedbackmsg", 1));
        // Row 0 is feedback 801, created by current user 1001, so it carries the recall flag.
        // Recalling it leaves one row both in wf_feedback and in the entry.
        assertEquals("1", view.getModel().getValue("textfield_isshowrecall", 0));
        Host.focusRow(view, "entryentity", 0);
        Host.click(view, "btn_feedbackrecall");
        assertEquals(1, DataStore.rows("wf_feedback").size());
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        // Reloading with 1003 as the user also sets that user's enable flag to false in bos_user
        // (see data).
        toHandle("1003", "zh_CN", DECISIONS, "");
        view = open("9001", "toHandle");
        Host.click(view, "consent");
        assertTrue(TestData.actions(view).contains("您的账号已被禁用"));
        // When the decision is refused for the disabled account, no approvalmobtest entry is
        // cached.
        assertNull(view.getPageCache().get("approvalmobtest"));
    }
}
