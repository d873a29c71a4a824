/*
 * Lets a mobile user attach an extra note to a workflow task. Only the OK button's clicks are
 * handled: the feedbackmsg field is read, a blank note is refused with a tip, and otherwise the
 * note goes with the businesskey custom parameter to the task service's addFeedback before the
 * form closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 移动端添加附加说明（wf_feedbackmobile）
 */
public class FeedbackMobilePlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String FEEDBACKMSG = "feedbackmsg";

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
        String feedbackMsg = (String) this.getModel().getValue(FEEDBACKMSG);
        // isBlank also catches text made only of spaces, and the form stays open so the user can
        // try again.
        if (StringUtils.isBlank(feedbackMsg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写附加说明。", "FeedbackMobilePlugin_1",
                    "bos-wf-formplugin"));
            return;
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // The task key comes from this form's own custom parameters, so whoever opens the form
        // must pass businesskey.
        wfService.getTaskService().addFeedback((String) this.getView().getFormShowParameter().getCustomParam("businesskey"), feedbackMsg);
        // 关闭后审批页面重新加载附加说明
        this.getView().close();
    }
}
