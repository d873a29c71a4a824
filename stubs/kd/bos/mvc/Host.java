// Stand-in for the host platform: the host's part, as plain calls for what a user does: open a
// form, click a control or an item, answer a box, pick list rows, focus an entry row, edit a field,
// send a custom event, run an operation, close a child form with data.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Host {

    private Host() {
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    public static IFormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    /**
     * Opens a form by its layout ("viewType" list or bill, else a form) and runs its plug-ins'
     * initialize, registerListener, preOpenForm and afterCreateNewData.
     */
    public static IFormView open(FormShowParameter parameter) {
        JSONObject layout = EntityMetadataCache.getLayout(parameter.getFormId());
        String viewType = layout == null ? null : layout.getString("viewType");
        FormView view = "list".equals(viewType) ? new ListView(parameter, null, null)
            : "bill".equals(viewType) ? new BillView(parameter) : new FormView(parameter);
        return start(view);
    }

    /**
     * Opens the list of an entity's rows for a field's data select, as a child of the field's page.
     */
    public static IFormView openList(IFormView parent, String entity, List<QFilter> filters, DataSelectEvent event) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        parameter.setParentPageId(parent.getPageId());
        parameter.setCloseCallBack(event.getCloseCallBack());
        parameter.setCustomParam("multiple", event.isMultiple());
        parameter.setCustomParam("selectedValues", event.getSelectedValues());
        ListView list = new ListView(parameter, entity, filters);
        ((FormView) parent).addAction("showForm", "formId", entity, "customParams", parameter.getCustomParams());
        ((FormView) parent).getChildren().add(list);
        return start(list);
    }

    private static IFormView start(FormView view) {
        SessionManager.getCurrent().put(view);
        List<IFormPlugin> plugins = view.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(view.getModel()));
        }
        return view;
    }

    private static Control source(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(view);
        }
        return control;
    }

    /**
     * A click on a control; the client sends its key in lower case.
     */
    public static void click(IFormView view, String clickedKey) {
        String key = clickedKey.toLowerCase();
        FormView formView = (FormView) view;
        Control control = source(formView, key);
        Set<ClickListener> listeners = new LinkedHashSet<>(formView.getClickListeners(key));
        listeners.addAll(control.getClickListeners());
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(control));
        }
    }

    /**
     * A click on an item of a toolbar or of a button's dropdown, keys in lower case as the client sends
     * them; a list's toolbar tells all its plug-ins.
     */
    public static void itemClick(IFormView view, String clickedItemKey, String clickedSourceKey) {
        String itemKey = clickedItemKey.toLowerCase();
        String sourceKey = clickedSourceKey.toLowerCase();
        FormView formView = (FormView) view;
        Control control = source(formView, sourceKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(formView.getItemClickListeners(sourceKey));
        listeners.addAll(formView.getItemClickListeners(itemKey));
        listeners.addAll(control.getItemClickListeners());
        if (view instanceof ListView) {
            for (IFormPlugin plugin : formView.getPlugIns()) {
                if (plugin instanceof ItemClickListener) {
                    listeners.add((ItemClickListener) plugin);
                }
            }
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(control, itemKey));
        }
    }

    public static void answer(IFormView view, MessageBoxResult result) {
        ((FormView) view).answer(result);
    }

    /**
     * Picks rows of a list page; each pick is a row click its list plug-ins hear.
     */
    public static void selectRows(IFormView view, Object... pks) {
        ListView list = (ListView) view;
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            list.select(pk);
            for (IFormPlugin plugin : list.getPlugIns()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).listRowClick(new ListRowClickEvent(list));
                }
            }
        }
    }

    public static void focusRow(IFormView view, String entryKey, int row) {
        view.getModel().setEntryCurrentRowIndex(entryKey, row);
    }

    public static void edit(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /**
     * An edit on an entry row, which the user's edit focuses first.
     */
    public static void edit(IFormView view, String key, Object value, int row) {
        IDataEntityProperty field = EntityMetadataCache.getDataEntityType(((FormView) view).getFormId()).getAllFields().get(key);
        if (field != null && field.getParent() instanceof EntryType) {
            focusRow(view, field.getParent().getName(), row);
        }
        view.getModel().setValue(key, value, row);
    }

    public static void customEvent(IFormView view, CustomEventArgs args) {
        for (IFormPlugin plugin : ((FormView) view).getPlugIns()) {
            plugin.customEvent(args);
        }
    }

    public static OperationResult runOperation(IFormView view, String operationKey) {
        return view.invokeOperation(operationKey);
    }

    /**
     * Closes the newest open child of the page after it returns the data; a list child with no
     * data given returns the rows picked in it.
     */
    public static IFormView closeChild(IFormView view, Object returnData) {
        List<FormView> children = new ArrayList<>(((FormView) view).getChildren());
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (!child.isClosed()) {
                Object data = returnData == null && child instanceof ListView ? ((ListView) child).getSelectedRows() : returnData;
                child.returnDataToParent(data);
                child.close();
                return child;
            }
        }
        throw new IllegalStateException("no child page is open on " + view.getPageId());
    }
}
