// Stand-in for the host platform: a page built from its layout (metadata/<formId>.json): model,
// typed controls and registered plug-ins. Every client command is queued in getActionResult().
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.Host;
import kd.bos.mvc.PageCache;
import kd.bos.mvc.SessionManager;

/**
 * Builds a page from its form's layout: a formId-N page id from a static counter when none is set,
 * a model, and the controls and plug-ins the layout names by class. Client commands are queued as
 * action maps; showForm also opens the child through Host and keeps it. A box with a callback
 * stays open until answer clears it and calls confirmCallBack on the plug-ins. Absent controls are
 * asked of plug-ins through onGetControl. close runs once and gives the returned data to the
 * parent plug-in its CloseCallBack names, by instance or else class name.
 */
public class FormView implements IFormView {

    private static int pageCount;

    private final FormShowParameter parameter;
    private final JSONObject layout;
    private final IPageCache pageCache = new PageCache();
    private final FormViewPluginProxy proxy = new FormViewPluginProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Set<ClickListener>> clickListeners = new LinkedHashMap<>();
    private final Map<String, Set<ItemClickListener>> itemClickListeners = new LinkedHashMap<>();
    private final List<Object> actionResult = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final IDataModel model;
    private Object returnData;
    private boolean closed;
    private String boxCallBackId;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + (++pageCount));
        }
        this.layout = EntityMetadataCache.getLayout(parameter.getFormId());
        this.model = new FormDataModel(layout == null ? null : EntityMetadataCache.getDataEntityType(parameter.getFormId()),
            this::firePropertyChanged);
        if (layout == null) {
            return;
        }
        parameter.getFormConfig().setModelType(layout.getString("modelType"));
        JSONObject controlLayout = layout.getJSONObject("controls");
        if (controlLayout != null) {
            for (Map.Entry<String, Object> entry : controlLayout.entrySet()) {
                Control control = (Control) Host.create(entry.getValue().toString());
                control.setKey(entry.getKey());
                control.setView(this);
                controls.put(entry.getKey(), control);
            }
        }
        if (layout.getJSONArray("plugins") != null) {
            for (Object className : layout.getJSONArray("plugins")) {
                IFormPlugin plugin = (IFormPlugin) Host.create(className.toString());
                plugin.setView(this);
                proxy.getPlugIns().add(plugin);
            }
        }
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    protected JSONObject getLayout() {
        return layout;
    }

    public List<IFormPlugin> getPlugIns() {
        return proxy.getPlugIns();
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            plugin.propertyChanged(args);
        }
    }

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(listener);
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(listener);
    }

    public Set<ClickListener> getClickListeners(String key) {
        return clickListeners.getOrDefault(key, new LinkedHashSet<>());
    }

    public Set<ItemClickListener> getItemClickListeners(String key) {
        return itemClickListeners.getOrDefault(key, new LinkedHashSet<>());
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isBoxOpen() {
        return boxCallBackId != null;
    }

    /**
     * Answers the message or confirm box waiting for the user; the plug-ins get confirmCallBack.
     */
    public void answer(MessageBoxResult result) {
        if (boxCallBackId == null) {
            throw new IllegalStateException("no message box is open on " + getPageId());
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, boxCallBackId, result);
        boxCallBackId = null;
        for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugIns())) {
            plugin.confirmCallBack(event);
        }
    }

    public void addAction(String action, Object... keyValues) {
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("action", action);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            command.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        actionResult.add(command);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                control.setView(this);
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        return clazz.isInstance(proxy) ? (T) proxy : null;
    }

    @Override
    public List<Object> getActionResult() {
        return actionResult;
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        addAction("showForm", "formId", child.getFormId(), "showType", child.getOpenStyle().getShowType(),
            "caption", child.getCaption(), "customParams", child.getCustomParams());
        children.add((FormView) Host.open(child));
    }

    @Override
    public void showTipNotification(String msg) {
        addAction("showTipNotification", "message", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        addAction("showTipNotification", "message", msg, "duration", duration);
    }

    @Override
    public void showErrorNotification(String msg) {
        addAction("showErrorNotification", "message", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        addAction("showSuccessNotification", "message", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer duration) {
        addAction("showSuccessNotification", "message", msg, "duration", duration);
    }

    @Override
    public void showMessage(String msg) {
        addAction("showMessage", "message", msg);
    }

    @Override
    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        addAction("showMessage", "message", msg, "type", type, "callBackId", listener.getCallBackId());
        boxCallBackId = listener.getCallBackId();
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        addAction("showConfirm", "message", msg, "options", options, "callBackId", listener.getCallBackId());
        boxCallBackId = listener.getCallBackId();
    }

    @Override
    public void showErrMessage(String errorCode, String msg) {
        addAction("showErrMessage", "message", msg, "detail", errorCode);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        addAction("showOperationResult", "success", result.isSuccess(), "message", result.getMessage());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        addAction("setVisible", "visible", visible, "keys", keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        addAction("setEnable", "enable", enable, "keys", keys);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        addAction("updateControlMetadata", "key", key, "metadata", metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        addAction("returnDataToParent", "data", data);
    }

    /**
     * Closes the page; the parent plug-in named by its CloseCallBack gets closedCallBack.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        addAction("close");
        IFormView parent = getParentView();
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : ((FormView) parent).getPlugIns()) {
            if (plugin == callBack.getPlugin()
                || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getControllerClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /**
     * Runs an operation that the layout names under "operations".
     */
    @Override
    @SuppressWarnings("unchecked")
    public OperationResult invokeOperation(String operationKey) {
        JSONObject operation = layout == null || layout.getJSONObject("operations") == null ? null
            : layout.getJSONObject("operations").getJSONObject(operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + getFormId());
        }
        FormOperate operate = (FormOperate) Host.create(operation.getString("class"));
        operate.setView(this);
        JSONObject opParameter = operation.getJSONObject("parameter");
        operate.setParameter(opParameter == null ? new LinkedHashMap<>() : new LinkedHashMap<>(opParameter));
        return operate.invoke();
    }

    @Override
    public String toString() {
        return getPageId();
    }
}
