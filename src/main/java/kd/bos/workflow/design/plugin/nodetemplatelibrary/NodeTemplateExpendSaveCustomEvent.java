package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * 节点属性扩展保存事件.
 * The page that saves a node template sends this event (key "expendSave") to the extension
 * page. The extension page cancels it with a verify message when its data is not valid, or
 * puts what is to be saved into the expend properties map, which the sender reads back.
 */
public class NodeTemplateExpendSaveCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private String verifyInformation;

    private final Map<String, Object> expendPropertiesMap = new HashMap<>();

    public NodeTemplateExpendSaveCustomEvent(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getVerifyInformation() {
        return verifyInformation;
    }

    public void setVerifyInformation(String verifyInformation) {
        this.verifyInformation = verifyInformation;
    }

    /**
     * The saved data by key; empty until a handler puts something in. Never null.
     */
    public Map<String, Object> getExpendPropertiesMap() {
        return expendPropertiesMap;
    }
}
