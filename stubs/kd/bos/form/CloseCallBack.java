// Stand-in for the host platform: whom a child form tells when it closes, a plug-in instance or a
// plug-in class name, with the action id it is told under.
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getControllerClassName() {
        return plugin != null ? plugin.getClass().getName() : className;
    }

    public String getActionId() {
        return actionId;
    }
}
