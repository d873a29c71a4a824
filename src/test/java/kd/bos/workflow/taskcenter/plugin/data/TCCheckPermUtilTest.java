/*
 * Exercises the static permission checks of TCCheckPermUtil on task-list selections. Each check
 * takes the selected ids and usually the view, and returns whether the action may go on. setUp
 * loads four tasks with different assignees, participant and history-participant links, process
 * 900 started by 1001, and delegate 70 created by 1001, then opens a test_tc form under app
 * wftask. A refused check leaves a tip in the view's actions, which tipped searches.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.Host;
import kd.bos.workflow.TestData;

class TCCheckPermUtilTest {

    private IFormView view;

    @BeforeEach
    void setUp() {
        // Task 1 is assigned to 1001, belongs to process 900, has batchop 1-0, and its control
        // allows transfer as a boolean and circulate as the text true. Task 2 belongs to 1002, has
        // batchop 0-1 and transfer off, and 1001 only coordinates it. Task 3 links 1001 only as a
        // history transfer. Task 4 has no link to 1001.
        TestData.use("{'context': {'userId': '1001'}, 'metadata': {'test_tc': {}},"
            + " 'wf_task': [{'id': 1, 'assigneeid': 1001, 'processinstanceid': 900, 'batchop': '1-0',"
            + " 'control': '{\\'transfer\\': true, \\'circulate\\': \\'true\\'}', 'processtype': 'BizFlow'},"
            + " {'id': 2, 'assigneeid': 1002, 'batchop': '0-1', 'control': '{\\'transfer\\': false}', 'processtype': 'AuditFlow'},"
            + " {'id': 3, 'assigneeid': 1002}, {'id': 4, 'assigneeid': 1002}],"
            + " 'wf_participant': [{'taskid': 1, 'userid': 1001, 'type': 'participant'},"
            + " {'taskid': 2, 'userid': 1001, 'type': 'coordinate'}],"
            + " 'wf_hiparticipant': [{'taskid': 3, 'userid': 1001, 'type': 'transfer'}],"
            + " 'wf_hiprocinst': [{'id': 900, 'starterid': 1001}], 'wf_delegate': [{'id': 70, 'creatorid': 1001}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_tc");
        parameter.setAppId("wftask");
        view = Host.open(parameter);
    }

    /**
     * Wraps each id as a selected list row; called with no ids, it gives an empty selection.
     */
    private static ListSelectedRowCollection rows(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    /**
     * True when any action sent to the view so far contains the text.
     */
    private boolean tipped(String text) {
        return TestData.actions(view).contains(text);
    }

    @Test
    void checksTheUsersRelationToTasksAndProcesses() {
        assertTrue(TCCheckPermUtil.checkTaskRelationOrProcessStarter(rows(1), view, "toHandler"));
        // Under applyed, the selected id 900 is matched as a process started by 1001 rather than
        // as a task.
        assertTrue(TCCheckPermUtil.checkTaskRelationOrProcessStarter(rows(900), view, "applyed"));
        assertFalse(TCCheckPermUtil.checkTaskRelationOrProcessStarter(rows(4), view, "handled"));
        assertTrue(tipped("您不是任务的干系人或流程发起人"));
        assertTrue(TCCheckPermUtil.checkTaskRelation(rows(1), view));
        assertFalse(TCCheckPermUtil.checkTaskRelation(rows(4), view));
        // Task 3 passes the transfer check through its history transfer row, while task 1, with
        // only a current participant row, fails it.
        assertTrue(TCCheckPermUtil.checkTaskTransfer(rows(3), view));
        assertFalse(TCCheckPermUtil.checkTaskTransfer(rows(1), view));
        assertTrue(TCCheckPermUtil.checkTaskAssignee(rows(1), view));
        // Task 2 is assigned to 1002, so current user 1001 is not its assignee.
        assertFalse(TCCheckPermUtil.checkTaskAssignee(rows(2), view));
        assertTrue(TCCheckPermUtil.checkProcessStarter(rows(900), view));
        // Delegate 70 was created by 1001, and no delegate 71 exists.
        assertTrue(TCCheckPermUtil.checkIsDelegateOwnerAndFromMsgCenter(rows(70), view));
        assertFalse(TCCheckPermUtil.checkIsDelegateOwnerAndFromMsgCenter(rows(71), view));
        assertTrue(TCCheckPermUtil.checkIsTaskParticipantsOrCoordinate(Arrays.asList(2L)));
        assertFalse(TCCheckPermUtil.checkIsTaskParticipantsOrCoordinate(Arrays.asList(1L, 2L)));
    }

    @Test
    void selectionRules() {
        // An empty selection gets the select-data tip, and three rows sent to this single-row
        // check get a tip naming the count.
        assertFalse(TCCheckPermUtil.checkTaskAssignee(rows(), view));
        assertTrue(tipped("请选择要执行的数据"));
        assertFalse(TCCheckPermUtil.checkTaskAssignee(rows(1, 2, 3), view));
        assertTrue(tipped("您当前选择了[3]行"));
        assertTrue(TCCheckPermUtil.checkTaskParticipants(TCCheckPermUtil.BATCHFLAG, rows(1), view));
        // Task 1 alone passes the batch check, but adding task 2, where 1001 is only a coordinate
        // participant, fails with the not-participant tip.
        assertFalse(TCCheckPermUtil.checkTaskParticipants(TCCheckPermUtil.BATCHFLAG, rows(1, 2), view));
        assertTrue(tipped("您不是任务参与人"));
        // Outside batch mode two rows are refused even though task 1 alone would pass, and an
        // empty batch selection is refused too.
        assertFalse(TCCheckPermUtil.checkTaskParticipants("single", rows(1, 2), view));
        assertFalse(TCCheckPermUtil.checkTaskParticipants(TCCheckPermUtil.BATCHFLAG, rows(), view));
    }

    @Test
    void delegateOwnerIsCheckedOnlyWhenEditingAnExistingDelegate() {
        // No delegate 71 exists, yet the check passes while the form is not in edit status.
        view.getModel().setValue("id", 71L);
        assertTrue(TCCheckPermUtil.checkDelegateOwner(view));
        // In edit status the owner is checked: id 71 fails, while 70, created by 1001, passes.
        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        assertFalse(TCCheckPermUtil.checkDelegateOwner(view));
        view.getModel().setValue("id", 70L);
        assertTrue(TCCheckPermUtil.checkDelegateOwner(view));
    }

    @Test
    void specialScenesBlockBatchTransferCirculationAndConversion() {
        // Batch approve passes for task 1 and batch reject fails for it. Adding task 2 makes batch
        // approve fail with the no-permission tip.
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btnbatchapprove"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btnbatchreject"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1, 2), view, "btnbatchapprove"));
        assertTrue(tipped("您没有该操作的权限"));
        // Transfer passes for task 1, whose control sets transfer true, and fails once task 2,
        // whose control sets it false, is in the selection.
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btntransfer"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1, 2), view, "btntransfer"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(3, 2), view, "btntransfer"));
        // Circulation passes for task 1, where circulate is the text true, and for task 3, which
        // has no control. circulatelog fails for task 2.
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btncirculated"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(2), view, "circulatelog"));
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(3), view, "btncirculated"));
        // btnconvert passes for task 1 (processtype BizFlow) and btncancel fails for task 2
        // (AuditFlow). With no rows, btncancel passes, and so does a key the checks do not list,
        // such as btnother.
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btnconvert"));
        assertFalse(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(2), view, "btncancel"));
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(), view, "btncancel"));
        assertTrue(TCCheckPermUtil.checkDisableButtonForSpecialScene(rows(1), view, "btnother"));
    }
}
