package kd.bos.workflow.design.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程实例相关页面的工具方法.
 */
public class ProcessInstancePluginUtil {

    /**
     * The workflow app's id: the app that workflow pages check their permissions in when they
     * are opened outside any app.
     */
    public static final String WF_APPID = "a479ec06000000ac";

    private ProcessInstancePluginUtil() {
    }

    /**
     * The app id that permission checks use for this view: the app the view was opened in, else
     * the nearest parent view's app (a dialog opened from an app's page checks in that app),
     * else the workflow app.
     */
    public static String getPermissionAppId(IFormView view) {
        IFormView current = view;
        while (current != null) {
            FormShowParameter parameter = current.getFormShowParameter();
            String appId = parameter == null ? null : parameter.getAppId();
            if (WfUtils.isNotEmpty(appId)) {
                return appId;
            }
            current = current.getParentView();
        }
        return WF_APPID;
    }
}
