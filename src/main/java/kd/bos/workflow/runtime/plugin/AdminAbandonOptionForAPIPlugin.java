/*
 * Handles the OK button of a dialog: if the opener passed the custom parameter "permission" as
 * "wfexecution", the current user must hold a specific permission. Without it a tip is shown;
 * otherwise the "message" value returns to the parent and the dialog closes.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdminAbandonOptionForAPIPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click never fires for the OK button.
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

        String permission = (String) this.getView().getFormShowParameter().getCustomParam("permission");

        // Any other or missing parameter value skips the check.
        if ("wfexecution".equals(permission)
                && !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_execution", "/8M3RG6213GO")) {
            // On denial the dialog stays open and returns nothing.
            this.getView().showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限！", "WorkflowProcessInstancePlugin_10",
                    "bos-wf-formplugin"));
            return;
        }
        Object msg = this.getModel().getValue("message");
        this.getView().returnDataToParent(msg);
        this.getView().close();
    }
}
