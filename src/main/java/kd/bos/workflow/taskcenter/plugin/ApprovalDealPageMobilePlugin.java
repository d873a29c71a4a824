/*
 * One mobile page serves several task actions, picked by the "auditType" custom parameter. OK
 * carries out that action with the opinion text from the page model; Cancel returns "cancel" to
 * the parent and closes. After an action completes, the page returns "success" and closes. A
 * KDBizException from the task service shows its message instead. Users for the actions that need
 * them come from the custom parameters through getUserIds.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 移动端处理页面（wf_approvaldealpagemobile）：转交、抄送、协办、协办回复、协办转交与催办
 */
public class ApprovalDealPageMobilePlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
    private static final String OPINION = "opinion";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK, BTNCANCEL);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();

        if (BTNOK.equals(ctrl.getKey())) {
            confirm();
        } else if (BTNCANCEL.equals(ctrl.getKey())) {
            // The parent gets "cancel" here and "success" after a completed action.
            this.getView().returnDataToParent("cancel");
            this.getView().close();
        }
    }

    private void confirm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String auditType = (String) customParams.get("auditType");
        String opinion = (String) this.getModel().getValue(OPINION);
        TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
        try {
            // A reminder works on an execution rather than a task, so this branch reads
            // "executionid" instead of "taskid" and needs no users.
            if ("audittype_reminder".equals(auditType)) {
                Object message = taskService.taskReminders(Long.valueOf(customParams.get("executionid").toString()), new LocaleString(opinion), "reminder")
                    .get("message");
                // A non-empty "message" in the reminder result is shown as an error and the page
                // stays open; an empty one goes on to the success path.
                if (!WfUtils.isEmptyString(message)) {
                    this.getView().showErrorNotification(message.toString());
                    return;
                }
            } else {
                Long taskId = Long.valueOf((String) customParams.get("taskid"));
                List<Long> userIds = getUserIds(customParams);
                // The match is case-sensitive, and this type is spelled "auditType_transfer" with
                // a capital T. Transfer hands the task to the first chosen user only, and any
                // further ids are not passed.
                if ("auditType_transfer".equals(auditType)) {
                    taskService.transferTask(taskId, userIds.get(0), opinion);
                } else if ("audittype_circulation".equals(auditType)) {
                    taskService.circulateTask(taskId, userIds, opinion);
                } else if ("audittype_coordinate".equals(auditType) && Boolean.parseBoolean((String) customParams.get("is_taskcoordinate"))) {
                    taskService.coordinateTransfer(taskId, userIds);
                } else if ("audittype_coordinate".equals(auditType)) {
                    taskService.coordinateTask(taskId, userIds);
                } else if ("audittype_coordinaterp".equals(auditType)) {
                    // A reply sends only the opinion. An auditType that matches none of these
                    // branches calls no service, and the page still returns "success".
                    taskService.coordinateReply(taskId, opinion);
                }
            }
        } catch (KDBizException e) {
            // 处理失败时页面保留
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * 所选人员：协办为校验后的user_ids，其他为nextNodeMapList首行的returnDataUserId，均以逗号分隔
     */
    private List<Long> getUserIds(Map<String, Object> customParams) {
        Object userIds = customParams.get("user_ids");
        List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) customParams.get("nextNodeMapList");
        // A present "user_ids" wins even when nextNodeMapList is also given. Only the first row's
        // returnDataUserId is read.
        if (null == userIds && null != nextNodeMapList && !nextNodeMapList.isEmpty()) {
            userIds = nextNodeMapList.get(0).get("returnDataUserId");
        }
        return ApprovalPluginUtil.toUserIds(userIds);
    }
}
