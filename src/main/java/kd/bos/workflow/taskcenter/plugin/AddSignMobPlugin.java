/*
 * Adds signers to a task from a mobile page. On OK it reads the chosen users and the add-sign type
 * from the page model and asks the task service to add them to the task named by the "taskid"
 * custom parameter. On success it returns a result map to the parent page and closes. A blank user
 * field only shows a tip, and a business error from the service shows its message and leaves the
 * page open.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 移动端加签（wf_addsign_mob）：加签人（用户id，逗号分隔）与加签方式（前加签1、后加签2）
 */
public class AddSignMobPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String ADDSIGNUSER = "addsignuser";
    private static final String ADDSIGNTYPE = "addsigntype";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();

        if (BTNOK.equals(ctrl.getKey())) {
            confirm();
        }
    }

    private void confirm() {
        String users = (String) this.getModel().getValue(ADDSIGNUSER);
        if (StringUtils.isBlank(users)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择加签人。", "AddSignMobPlugin_1",
                    "bos-wf-formplugin"));
            return;
        }
        List<Long> userIds = ApprovalPluginUtil.toUserIds(users);
        // 默认前加签
        String addSignType = "2".equals(this.getModel().getValue(ADDSIGNTYPE)) ? "2" : "1";
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // The task id arrives as text in the "taskid" custom parameter and is parsed here. The
            // users are the ids that ApprovalPluginUtil parsed from the comma-separated field.
            wfService.getTaskService().addSign(Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("taskid")),
                    userIds, addSignType);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // The map carries the type actually sent, which may differ from the raw field value.
        Map<String, Object> result = new HashMap<>();
        result.put("addsignsucces", "addsignsucces");
        result.put("addsigntype", addSignType);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
