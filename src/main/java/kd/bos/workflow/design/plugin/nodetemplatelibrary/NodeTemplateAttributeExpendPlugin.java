/*
 * Edits a node template's extended attributes in an entry grid, loading them from and saving them
 * to a structure keyed by "attributes". The host form drives it through custom events:
 * "expendInitialize" carries JSON text that refills the grid, and "expendSave" carries a
 * NodeTemplateExpendSaveCustomEvent that either receives the checked rows in its map or gets its
 * cancel flag and message set. Clicking the content-setting or default-value cell opens a modal
 * dialog. The focused row index is kept in the page cache from click until closedCallBack, so the
 * result lands on the row that opened the dialog. Each row keeps a raw value next to a display
 * value: the content-setting JSON beside its joined captions, and the default key beside its
 * caption.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 *节点属性扩展插件类
 */
public class NodeTemplateAttributeExpendPlugin extends AbstractWorkflowPlugin implements RowClickEventListener {
    //节点属性扩展FormModel
    private static final String ATTRIBUTEEXTEENTRYENTITY = "attributeexteentryentity";
    //节点属性扩展控件key
    private static final String KEY_ENTRYENTITY_ATTRIBUTENUMBER = "attributenumber";
    /**
     * Field keys of the grid columns, used with the model's setValue and getString.
     */
    private static final String KEY_ENTRYENTITY_ATTRIBUTENAME = "attributename";
    private static final String KEY_ENTRYENTITY_ATTRIBUTETYPE = "attributetype";
    private static final String KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING = "attributecontentsetting";
    /**
     * Read-only display of the captions held in attributecontentsetting; it is rebuilt whenever
     * the raw JSON changes and is never saved.
     */
    private static final String KEY_ENTRYENTITY_CONTENTSETTING_VIEW = "contentsetting_view";
    private static final String KEY_ENTRYENTITY_ATTRIBUTEDESCRIPTION = "attributedescription";
    //默认值
    private static final String KEY_ENTRYENTITY_ATTRIBUTEDEFAULT = "attributedefault";
    /**
     * Holds the key of the chosen default, while attributedefault holds the caption shown to the
     * user; only this column is written on save.
     */
    private static final String KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE = "attributedefaultsave";
    //保存数据
    private static final String KEY_EXPENDSAVE = "expendSave";
    //初始化数据
    private static final String KEY_EXPENDINITIALIZE = "expendInitialize";
    //节点属性扩展json key
    private static final String ATTRIBUTES = "attributes";
    /**
     * JSON keys of one saved attribute; initializeExpendAttribute reads and getAttributeSaveData
     * writes the same constants, so saved data loads back under identical names.
     */
    private static final String ATTRIBUTENUMBER = "attributeNumber";
    private static final String ATTRIBUTENAME = "attributeName";
    private static final String ATTRIBUTETYPE = "attributeType";
    private static final String ATTRIBUTECONTENTSETTING = "attributeContentSetting";
    private static final String ATTRIBUTEDESCRIPTION = "attributedeScription";
    //下拉框内容设置窗口 回调标识
    private static final String EXPENDCOMBO = "expendCombo";
    //下拉框内容设置窗口 参数 key
    private static final String ATTRIBUTECONTENT = "attributeContent";
    //保存关闭控件后聚焦行数 key
    private static final String CLOSECALLBACKFOCUSROW = "closeCallBackFocusRow";
    //默认值 json key
    private static final String ATTRDEFAULT = "attrDefault";


    /**
     * Routes clicks on the two popup columns to click().
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加节点属性扩展中按钮点击事件(弹出框类型、默认值)
        addClickListeners(KEY_ENTRYENTITY_CONTENTSETTING_VIEW, KEY_ENTRYENTITY_ATTRIBUTEDEFAULT);
    }

    /*
     *节点属性扩展自定义事件
     *分别处理保存校验与初始化数据
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        // A save event must be a NodeTemplateExpendSaveCustomEvent, or the cast below fails; for
        // an initialize event the JSON text comes in getEventArgs().
        if (KEY_EXPENDSAVE.equals(e.getKey())) {
            //获取保存数据后
            getAttributeSaveData((NodeTemplateExpendSaveCustomEvent) e);
        } else if (KEY_EXPENDINITIALIZE.equals(e.getKey())) {
            //初始化
            initializeExpendAttribute(e.getEventArgs());
        }

    }
    /*
     *初始化节点扩展属性数据
     */
    private void initializeExpendAttribute(String expendDataJson) {

        //判断是否具有节点属性扩展数据
        if (WfUtils.isEmpty(expendDataJson)){
            // With no JSON the grid keeps its current rows rather than being cleared.
            return;
        }
        JSONObject expendData = JSONObject.parseObject(expendDataJson);
        //获取节点属性扩展的list
        JSONArray extendedAttributes = (JSONArray) expendData.get(ATTRIBUTES);
        //判断拿到的是否正确
        if (extendedAttributes == null || extendedAttributes.isEmpty()) {
            // A missing or empty "attributes" array also leaves any existing rows in place.
            return;
        }
        //删除表格中原有的数据，防止无限追加
        this.getModel().deleteEntryData(ATTRIBUTEEXTEENTRYENTITY);
        //填充数据到表格中
        //删除原有数据后再开始填充
        this.getModel().beginInit();
        // Creates one row per array element, so rowIndex 0..n-1 maps one-to-one onto the elements
        // in array order.
        this.getModel().batchCreateNewEntryRow(ATTRIBUTEEXTEENTRYENTITY, extendedAttributes.size());
        int rowIndex = 0;

        for (Object object : extendedAttributes) {
            // Each array element must be a JSON object; any other element makes the cast throw.
            JSONObject extendedAttribut = (JSONObject) object;
            //属性编码
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTENUMBER, extendedAttribut.getString(ATTRIBUTENUMBER), rowIndex);
            //属性名称
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTENAME, WfMultiLangUtils.getMultiLangValue((Map) extendedAttribut.get(ATTRIBUTENAME)), rowIndex);
            //控件类型
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTETYPE, extendedAttribut.getString(ATTRIBUTETYPE), rowIndex);
            //获取属性所选内容设置
            String attributeContentSetting= extendedAttribut.getString(ATTRIBUTECONTENTSETTING);
            // The raw setting JSON is kept so the combo dialog and save get it back unchanged, and
            // the text column below is built from it.
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING,attributeContentSetting,rowIndex);

            // If parsing gives null, the view column is left unset for this row.
            JSONObject attributeContent = JSONObject.parseObject(attributeContentSetting);
            //拼接成字符串显示在表格中
            if (attributeContent!=null){
                StringBuilder showDataSB = new StringBuilder();
                Set<Map.Entry<String, Object>> attributeContentEntrySet = attributeContent.entrySet();
                List<String> showDatas = new ArrayList<>(attributeContentEntrySet.size());
                for (Map.Entry<String, Object> entry : attributeContentEntrySet) {
                    // Each value of the setting must be a multi-language map; its caption for the
                    // current language is collected.
                    showDatas.add(WfMultiLangUtils.getMultiLangValue((Map) entry.getValue()).toString());
                }
                // Captions are sorted before joining, so {"k2":"Yes","k1":"No"} shows as "No,Yes"
                // whatever the key order.
                Collections.sort(showDatas);
                for (String showData : showDatas) {
                    showDataSB.append(showData).append(",");
                }
                // Drops the trailing comma from the joined text, so "a,b," becomes "a,b" and an empty
                // setting gives "".
                String showDataString = showDataSB.substring(0, Math.max(0, showDataSB.length() - 1));
                this.getModel().setValue(KEY_ENTRYENTITY_CONTENTSETTING_VIEW,showDataString,rowIndex);
            }
            //属性说明
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDESCRIPTION, WfMultiLangUtils.getMultiLangValue((Map) extendedAttribut.get(ATTRIBUTEDESCRIPTION)), rowIndex);
            //默认值
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULT, extendedAttribut.get(ATTRDEFAULT),rowIndex);
            // Both columns get the stored value, the saved key, so until the default dialog is
            // used again the display column shows that key, not a caption.
            this.getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE, extendedAttribut.get(ATTRDEFAULT),rowIndex);

            // 循环下标+1
            rowIndex++;
        }
        // Closes the init block that beginInit opened before the rows were created.
        this.getModel().endInit();
    }
    /*
     *获取数据后保存
     *处理相应的保存校验
     */
    private void getAttributeSaveData(NodeTemplateExpendSaveCustomEvent e) {
        //拿到节点属性扩展的所有表格数据（DynamicObjectCollection）
        DynamicObjectCollection attributeDynamicObjectCollection = this.getModel().getEntryEntity(ATTRIBUTEEXTEENTRYENTITY);

        // An empty grid returns without putting "attributes", so the event map keeps whatever it
        // already held under that key.
        if (attributeDynamicObjectCollection == null || attributeDynamicObjectCollection.isEmpty()) {
            return;
        }
        //创建一个list做装载
        List<Map<String, Object>> attributeVariables = new ArrayList<>(attributeDynamicObjectCollection.size());

        // Rows are checked and collected in grid order.
        for (DynamicObject attribute : attributeDynamicObjectCollection) {
            //单独一个的数据
            Map<String, Object> attributeVariable = new HashMap<>(5);
            //获取相关数据
            //获取属性编码
            String attributeNumber = attribute.getString(KEY_ENTRYENTITY_ATTRIBUTENUMBER);
            //获取属性名称
            ILocaleString attributeName = attribute.getLocaleString(KEY_ENTRYENTITY_ATTRIBUTENAME);
            //获取控件类型
            String attributeType = attribute.getString(KEY_ENTRYENTITY_ATTRIBUTETYPE);
            //获取属性所选内容设置 数据类型String
            String attributeContentSetting = attribute.getString(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING);
            //获取属性说明
            ILocaleString attributedeScription = attribute.getLocaleString(KEY_ENTRYENTITY_ATTRIBUTEDESCRIPTION);
            //获取默认值 只存编码
            String attrDefault = attribute.getString(KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE);

            //保存之前校验（start）
            if (isVerifyfail(e, attributeNumber, attributeName, attributeType, attributeContentSetting, attributedeScription)) {
                // Stops at the first failing row: later rows are not checked, and "attributes" is
                // not written, so a cancelled save carries no partial list.
                return;
            }
            //保存之前校验（end）

            //保存数据
            attributeVariable.put(ATTRIBUTENUMBER, attributeNumber);
            // Name and description are stored as ILocaleString objects, not plain strings, so
            // every language is kept.
            attributeVariable.put(ATTRIBUTENAME, attributeName);
            attributeVariable.put(ATTRIBUTETYPE, attributeType);
            attributeVariable.put(ATTRIBUTECONTENTSETTING, attributeContentSetting);
            attributeVariable.put(ATTRIBUTEDESCRIPTION, attributedeScription);
            attributeVariable.put(ATTRDEFAULT,attrDefault);
            //相关数据都放进list中
            attributeVariables.add(attributeVariable);
        }
        // Output is one map per row with the six JSON keys, e.g. {attributeNumber:"a1",
        // attributeType:"combo", ...}.
        e.getExpendPropertiesMap().put(ATTRIBUTES, attributeVariables);

    }
    /*
     *保存之前校验
     */
    private boolean isVerifyfail(NodeTemplateExpendSaveCustomEvent e, String attributeNumber, ILocaleString attributeName, String attributeType, String attributeContentSetting, ILocaleString attributedeScription) {
        //必校验项(属性编码、属性名称、控件类型、属性说明)
        if (WfUtils.isEmpty(attributeNumber) || WfUtils.isEmpty(attributeName) || WfUtils.isEmpty(attributeType) || WfUtils.isEmpty(attributedeScription)) {
            // Cancelling the event is what blocks the save; the returned true only stops this
            // plugin's loop.
            e.setCancel(true);
            // Messages build up across checks: an empty message takes the full text, and otherwise
            // the new text is added after a space.
            String message = WfUtils.isEmpty(e.getVerifyInformation())
                    ? ResManager.loadKDString("属性扩展除“属性所选内容设置”所有数据都是必填项。", "NodeTemplateAttributeExpendPlugin_1", "bos-wf-formplugin")
                    : e.getVerifyInformation() + " " + ResManager.loadKDString("属性扩展所有数据都是必填项。", "NodeTemplateAttributeExpendPlugin_4", "bos-wf-formplugin");
            // The content setting is left out of this first check; it is required only for combo,
            // below.
            e.setVerifyInformation(message);
            //校验失败 返回true
            return true;
        }
        //属性编码验证
        if (!attributeNumber.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
            // Reached only with a non-empty number, so matches() cannot see null; "a_1" passes,
            // while "1a" and "a-b" fail.
            e.setCancel(true);
            String message = WfUtils.isEmpty(e.getVerifyInformation())
                    ? ResManager.loadKDString("属性编码只能包含字母、数字、下划线，且必须以字母开头。", "NodeTemplateAttributeExpendPlugin_2", "bos-wf-formplugin")
                    : e.getVerifyInformation() + " " + ResManager.loadKDString("属性编码只能包含字母、数字、下划线，且必须以字母开头。", "NodeTemplateAttributeExpendPlugin_2", "bos-wf-formplugin");
            e.setVerifyInformation(message);
            //校验失败 返回true
            return true;
        }
        //当控件类型为 combo 时，设置属性所选内容设置 为必填项
        if ("combo".equals(attributeType) && WfUtils.isEmpty(attributeContentSetting)) {
            // A combo without option content would give the default dialog nothing to choose from,
            // so it is rejected.
            e.setCancel(true);
            String message = WfUtils.isEmpty(e.getVerifyInformation())
                    ? ResManager.loadKDString("控件类型为“下拉框”时，属性所选内容设置为必录。", "NodeTemplateAttributeExpendPlugin_3", "bos-wf-formplugin")
                    : e.getVerifyInformation() + " " + ResManager.loadKDString("控件类型为“下拉框”时，属性所选内容设置为必录。", "NodeTemplateAttributeExpendPlugin_3", "bos-wf-formplugin");
            e.setVerifyInformation(message);
            return true;
        }
        // False means the row passed every check and may be added to the save list.
        return false;
    }

    /*
     * 处理点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The source is the cell control registered in registerListener; its key picks the dialog.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_ENTRYENTITY_CONTENTSETTING_VIEW.equals(key)) {
            // The row comes from the grid's focus, since the clicked column has no row in the
            // event.
            EntryGrid entryGrid = getView().getControl(ATTRIBUTEEXTEENTRYENTITY);
            // 获取所选行下标
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            //弹出框设置
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //打开下拉框内容设置窗口
            formShowParameter.setFormId("wf_nodeexpendcombo");
            //callback
            formShowParameter.setCloseCallBack(new CloseCallBack(this, EXPENDCOMBO));
            // 获取当前节点属性扩展表格数据
            DynamicObject data = getModel().getEntryRowEntity(ATTRIBUTEEXTEENTRYENTITY, rowIndex);
            // 获取当前行的下拉框内容设置数据
            String attributeContent = data.getString(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING);
            // The current raw JSON is passed so the dialog opens with the row's existing options.
            formShowParameter.setCustomParam(ATTRIBUTECONTENT, attributeContent);
            // 暂储当前行号
            getPageCache().put(CLOSECALLBACKFOCUSROW, String.valueOf(rowIndex));
            getView().showForm(formShowParameter);
        } else if (KEY_ENTRYENTITY_ATTRIBUTEDEFAULT.equals(key)) {
            //默认值
            EntryGrid entryGrid = getView().getControl(ATTRIBUTEEXTEENTRYENTITY);
            // 获取所选行下标
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            //弹出框设置
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens modally, so the cached row stays the one being edited until the dialog closes.
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //打开默认值窗口
            formShowParameter.setFormId("wf_nodeextattrdefault");
            //callback
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ATTRIBUTETYPE));
            // 获取当前节点属性扩展表格数据
            DynamicObject data = getModel().getEntryRowEntity(ATTRIBUTEEXTEENTRYENTITY, rowIndex);
            // 获取当前控件类型
            String attributeType = data.getString(KEY_ENTRYENTITY_ATTRIBUTETYPE);
            // Type and option JSON let the dialog offer options matching the control type, e.g.
            // the combo options.
            String attrContentsetting = data.getString(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING);
            //传递 控件类型、下拉框内容、默认值
            formShowParameter.setCustomParam(ATTRIBUTETYPE, attributeType);
            formShowParameter.setCustomParam("attrContentsetting", attrContentsetting);
            // The saved key is passed, not the shown caption, so the dialog can mark the current
            // choice.
            formShowParameter.setCustomParam("default", getModel().getValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE, rowIndex));
            // 暂储当前行号
            getPageCache().put(CLOSECALLBACKFOCUSROW, String.valueOf(rowIndex));
            // The result comes back through closedCallBack with the row cached above.
            getView().showForm(formShowParameter);
        }
    }

    /*
     * callback值返回
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id set in click tells the two dialogs apart.
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //关闭窗口前的聚焦行
        Integer rowIndex = Integer.valueOf(getPageCache().get(CLOSECALLBACKFOCUSROW));

        // A close without a Map result, as when the dialog returns nothing, changes no column.
        if (EXPENDCOMBO.equals(key) && returnData instanceof Map) {
            // The returned map is serialized back to JSON in the raw column, the same form
            // initializeExpendAttribute reads.
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING, SerializationUtils.toJsonString(returnData), rowIndex);
            StringBuilder showDataSB = new StringBuilder();
            Map<String, ILocaleString> showData = (Map<String, ILocaleString>) returnData;
            Set<Map.Entry<String, ILocaleString>> showDataEntrySet = showData.entrySet();
            //拼接字符串
            for (Map.Entry<String, ILocaleString> data : showDataEntrySet) {
                // Values must be ILocaleString; they are joined in the map's own order, not sorted
                // as on load, so the same options can show in a different order after a reload.
                showDataSB.append(data.getValue().toString()).append(",");
            }
            // Drops the trailing comma, as on load, so "x,y," becomes "x,y" and an empty map gives
            // "".
            String showDataString = showDataSB.substring(0, Math.max(0, showDataSB.length() - 1));
            getModel().setValue(KEY_ENTRYENTITY_CONTENTSETTING_VIEW, showDataString, rowIndex);
        } else if (ATTRIBUTETYPE.equals(key) && returnData instanceof Map){
            // The dialog returns a map with "caption" for display and "key" for saving.
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULT,((Map) returnData).get("caption"),rowIndex);
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE,((Map) returnData).get("key"),rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听控件属性变化 当控件类型从 下拉框 修改时，内容设置及默认值列置空
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, and its old value decides whether to clear.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Fires only when the type column leaves "combo"; a change into combo or between other
        // types keeps the columns.
        if (KEY_ENTRYENTITY_ATTRIBUTETYPE.equals(propertyName) && "combo".equals(oldValue)) {
            EntryGrid entryGrid = getView().getControl(ATTRIBUTEEXTEENTRYENTITY);
            // 获取所选行下标
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            // All four columns are cleared, so options and a default picked from them are not
            // saved with a type that does not use them.
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTECONTENTSETTING,null,rowIndex);
            getModel().setValue(KEY_ENTRYENTITY_CONTENTSETTING_VIEW,null,rowIndex);
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULT,null,rowIndex);
            getModel().setValue(KEY_ENTRYENTITY_ATTRIBUTEDEFAULTSAVE,null,rowIndex);
        }
    }

}
