/*
 * Handles actions that a GPT assistant sends to a form page. invokeAction dispatches on the action
 * string to do one of five things: create an approval workflow from JSON, describe a bill's
 * fields, open the workflow console, list a bill's field names, or build a bizAction link. Every
 * action first resolves the IFormView for pageId from the current session and rejects the
 * business-flow designer page. The bill's entity number comes from the form's custom parameter or
 * the page cache, and the model id comes from params or the form's custom id parameter. Results
 * return as string maps keyed by modelId, msginfo, modelurl, actionresult, billname, bill_detail
 * or fieldNames.
 */
package kd.bos.workflow.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.WorkflowDesignerIDEPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.generate.DiffElem;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Holds no state besides the logger, so each call reads everything it needs from the session view
 * and the params map.
 */
public class WFGPTDesignerAction implements IGPTFormAction {

    /**
     * The action names are matched with equalsIgnoreCase in invokeAction; GENE_WORKFLOWURL only
     * returns a link and opens no page.
     */
    public static final String GENE_WORKFLOWURL = "CREATE_WORKFLOWURL";
    public static final String OPEN_WORKFLOWDESIGN = "openWorkFlow";
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Used as a key in incoming params, in result maps, and as a custom and client parameter when
     * the designer is reopened.
     */
    public static final String MODELID = "modelId";
    protected static final String CREATE_WORKFLOW = "CREATE_WORKFLOW";
    /**
     * Key under which CREATE_WORKFLOW expects the JSON handed to generateAuditProcessByJSON.
     */
    protected static final String JSONSTR = "inputJSON";
    public static final String GET_DATA = "GET_DATA";
    /**
     * Result keys of GET_DATA: the bill's name, and a multi-line text pairing display names with
     * field keys.
     */
    protected static final String BILLDETAIL = "bill_detail";
    protected static final String BILLNAME = "billname";
    /**
     * Serves as both the page-cache key and the custom-parameter key through which a page names
     * its bill.
     */
    protected static final String ENTITYNUMBER = "entityNumber";
    /**
     * GET_DATA reads the requested field names under this key; GET_BILLFIELDNAMES returns its list
     * under the same string.
     */
    protected static final String FIELDNAMES = "fieldNames";
    public static final String GET_BILLFIELDNAMES = "GET_BILLFIELDNAMES";

    /**
     * Returns null for an unrecognised action. The page check runs before dispatch, so it applies
     * to every action, including unknown ones.
     */
    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        IFormView formView = SessionManager.getCurrent().getView(pageId);

        // isWorkdlowDesigner is false only for a null view or the form id ide_bizflowdesigner, so
        // every other page gets through.
        if (!isWorkdlowDesigner(formView)) {
            logger.info(String.format("WFGPTDesignerAction:pageid[%s]", pageId));
            throw new KDBizException(ResManager.loadKDString("GPT生成工作流仅支持在工作流的流程设计器页面", "WFGPTDesignerAction_2", "bos-wf-formplugin"));
        }

        if (CREATE_WORKFLOW.equalsIgnoreCase(action)) {
            logger.info(String.format("CREATEWORKFLOW:pageid[%s]formid[%s]", pageId, ((FormView) formView).getFormId()));
            String inputJson = params.get(JSONSTR);
            logger.info(String.format("CREATEWORKFLOW:inputjson[%s]", inputJson));
            // Model id precedence is the params value first, then the form's custom id. A
            // non-numeric params value throws here, outside the try block below; a non-numeric
            // custom id is swallowed and leaves null.
            Long curModelId = WfUtils.isNotEmpty(params.get(MODELID)) ? Long.parseLong(params.get(MODELID)) : null;
            logger.info(String.format("ORIGINAL CURMODELID:id[%s]", curModelId));
            if (WfUtils.isEmpty(curModelId)) {
                String id = (String) formView.getFormShowParameter().getCustomParam("id");
                if (WfUtils.isNotEmpty(id)) {
                    try {
                        curModelId = Long.parseLong(id);
                    } catch (Exception ignore) {

                    }
                }
            }
            logger.info(String.format("NEW CURMODELID:id[%s]", curModelId));

            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            // Generation options; both flags are passed as the string "true".
            Map<String, String> configs = new HashMap<>();
            configs.put("createDefaultPerson", "true");
            configs.put("createDefaultRole", "true");
            Map<String, String> ret = new HashMap<>(2);
            try {
                // A null result is thrown inside the try, so the caller sees it as a msginfo
                // failure text, like any other generation error.
                ModelExtend modelInfo = service.getRepositoryService().generateAuditProcessByJSON(inputJson, curModelId, configs);
                if (modelInfo == null) {
                    throw new KDBizException(ResManager.loadKDString("工作流创建失败，请重试或联系管理排查。", "WFGPTDesignerAction_3", "bos-wf-formplugin"));
                }
                Long modelId = modelInfo.getModelId();
                // The saved model is reloaded only to learn which bill it belongs to.
                ModelEntity entity = (ModelEntity) service.getRepositoryService().getModel(modelId);
                ret.put(MODELID, String.valueOf(modelId));
                String formId = ((FormView) formView).getFormId();
                // On any page other than the workflow designer nothing is redrawn; the caller just
                // gets a message and a link built by getModelUrl.
                if (!"ide_workflowdesigner".equalsIgnoreCase(formId)) {
                    logger.info(String.format("CREATEWORKFLOW:当前页面不是流程设计器页面formId[%s]", formId));
                    ret.put("msginfo", ResManager.loadKDString("工作流创建成功,请在流程设计器中打开查看。", "WFGPTDesignerAction_4", "bos-wf-formplugin"));
                    ret.put("modelurl", getModelUrl(entity.getEntityNumber(), modelId));
                    logger.info(String.format("CREATEWORKFLOW:modelId[%s]", modelId));
                } else {
                    String entityNumber = entity.getEntityNumber();
                    // A missing cached entity number makes the comparison false, so the designer
                    // is reopened rather than reloaded in place.
                    String oldEntityNumber = formView.getPageCache().get(ENTITYNUMBER);
                    if (!entityNumber.equalsIgnoreCase(oldEntityNumber)) { //刷新页面
                        // Reopens the designer in the current form with the new model id, which
                        // also replaces the bill the page is bound to.
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("ide_workflowdesigner");
                        parameter.setCustomParam("model_type", "WorkflowModel");
                        parameter.setCustomParam("id", modelId.toString());
                        parameter.setClientParam(MODELID, modelId.toString());
                        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        formView.showForm(parameter);
                    } else {//同一单据：在当前设计器中重新加载流程图及差异信息
                        // Same bill: the existing designer control reloads the model, and diff
                        // elements are passed only when there are any.
                        Map<String, Object> openParam = new HashMap<>();
                        openParam.put("key", "workflowdesigner");
                        openParam.put(MODELID, String.valueOf(modelId));
                        List<DiffElem> diffElems = modelInfo.getDiffElems();
                        if (diffElems != null && !diffElems.isEmpty()) {
                            openParam.put("diffElements", diffElems);
                        }
                        WorkflowDesigner designer = formView.getControl("workflowdesigner");
                        designer.loadData("ide_workflowdesigner", openParam);

                        // Keeps the last plugin implementing IWorkflowDesigner and casts it to
                        // WorkflowDesignerIDEPlugin; with no such plugin, the cache reset is
                        // skipped.
                        WorkflowDesignerIDEPlugin idePlugin = null;
                        FormViewPluginProxy proxy = (FormViewPluginProxy) formView.getService(FormViewPluginProxy.class);
                        List<IFormPlugin> plugins = proxy.getPlugIns();
                        for (IFormPlugin plugin : plugins) {
                            if (plugin instanceof IWorkflowDesigner) {
                                idePlugin = (WorkflowDesignerIDEPlugin) plugin;
                            }
                        }
                        if (idePlugin != null) {
                            idePlugin.clearNodeConfigPageCache("Diagram");
                            idePlugin.change("Diagram", "node_1", new HashMap<String, Object>());// cache数据置空
                        }
                    }
                    // The client commands queued by showForm or loadData are serialized so the
                    // assistant side can replay them on the page.
                    List<Object> actionResult = formView.getActionResult();
                    String value = SerializationUtils.toJsonString(actionResult);
                    ret.put("actionresult", value);
                    ret.put("msginfo", ResManager.loadKDString("工作流已创建完成", "WFGPTDesignerAction_5", "bos-wf-formplugin"));
                    logger.info(String.format("CREATEWORKFLOW:actionresult[%s]", value));
                }
            } catch (Exception e) {
                ret.put("msginfo", String.format(ResManager.loadKDString("工作流创建失败,原因:%s。", "WFGPTDesignerAction_1", "bos-wf-formplugin"), e.getMessage()));
                logger.info(WfUtils.getExceptionStacktrace(e));
                if (params.get("test") != null) {
                    throw e;
                }
            }
            return ret;
        } else if (GET_DATA.equalsIgnoreCase(action)) {
            logger.info(String.format("GET_DATA:pageid[%s]formid[%s]", pageId, ((FormView) formView).getFormId()));
            // The bill comes from the form's custom parameter first, then from the page cache; if
            // neither has it the call fails.
            String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
            if (WfUtils.isEmpty(entityNumber)) {
                entityNumber = formView.getPageCache().get(ENTITYNUMBER);
            }
            logger.info(String.format("GET_DATA:formView[%s]绑定的单据[%s]", pageId, entityNumber));
            if (WfUtils.isEmpty(entityNumber)) {
                logger.info(String.format("pageId[%s]对应的页面中不存在单据信息", pageId));
                throw new KDBizException(ResManager.loadKDString("当前页面中获取不到单据信息", "WFGPTDesignerAction_6", "bos-wf-formplugin"));
            }
            String fieldNames = params.get(FIELDNAMES);
            logger.info(String.format("GET_DATA:fieldNames[%s]", fieldNames));
            // fieldNames may be a plain comma list or a JSON object with a fieldName member.
            // Parsing "A,B" fails and the raw text is kept, while {"fieldName":"A,B"} yields
            // "A,B". A JSON object without fieldName yields null, so no field lines are added.
            JSONObject original = null;
            try {
                original = JSON.parseObject(fieldNames);
            } catch (Exception ignore) {
            }
            if (original != null) {
                fieldNames = (String) original.get("fieldName");
            }
            logger.info(String.format("GET_DATA:单据字段列表[%s]", fieldNames));
            return getBillInfo(entityNumber, fieldNames);
        } else if (OPEN_WORKFLOWDESIGN.equalsIgnoreCase(action)) {
            logger.info(String.format("openWorkflowDesigner:pageid[%s]formid[%s]", pageId, ((FormView) formView).getFormId()));
            // getModelId rejects a missing modelId before any window is opened.
            Long modelId = getModelId(params);
            String entityNumber = params.get(ENTITYNUMBER);
            // The console opens in a new window; its show command ends up in the action result
            // returned below.
            openAuditFlowDesigner(entityNumber, modelId, formView);
            List<Object> actionResult = formView.getActionResult();
            String value = SerializationUtils.toJsonString(actionResult);
            Map<String, String> ret = new HashMap<>(2);
            ret.put("actionresult", value);
            logger.info(String.format("OPEN_WORKFLOWDESIGN:modelid[%s]", modelId));
            return ret;

        } else if (GET_BILLFIELDNAMES.equalsIgnoreCase(action)) {
            String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
            if (WfUtils.isEmpty(entityNumber)) {
                entityNumber = formView.getPageCache().get(ENTITYNUMBER);
            }
            logger.info(String.format("GET_BILLFIELDS:formView[%s]绑定的单据[%s]", pageId, entityNumber));
            if (WfUtils.isEmpty(entityNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("pageId[%s]对应的页面中不存在单据信息", "WFGPTDesignerAction_7", "bos-wf-formplugin"), pageId));
            }
            return getBillFieldNames(entityNumber);
        } else if (GENE_WORKFLOWURL.equalsIgnoreCase(action)) {
            logger.info(String.format("GENE_WORKFLOWURL:pageid[%s]formid[%s]", pageId, ((FormView) formView).getFormId()));
            // The page cache wins over params; params is only null-checked here, for this
            // fallback.
            String entityId = formView.getPageCache().get("entityId");
            logger.info(String.format("GENE_WORKFLOWURL:entityId[%s]", entityId));
            if (entityId == null) {
                entityId = (params == null) ? null : params.get("entityId");
            }
            // Rejects an empty id and also this one specific id value.
            if (WfUtils.isEmpty(entityId) || "3C49T1SYEL3Z".equalsIgnoreCase(entityId)) {
                throw new KDBizException(ResManager.loadKDString("获取不到单据信息,请确保当前界面为BOS设计器或者当前设计的单据已经保存。", "WFGPTDesignerAction_8", "bos-wf-formplugin"));
            }

            String entityNumber = MetadataDao.getNumberById(entityId);
            String modelId = params.get(MODELID);
            // A missing or non-numeric modelId leaves 0, and getModelUrl then picks its URL form
            // through WfUtils.isEmpty.
            Long id = 0L;
            try {
                id = Long.parseLong(modelId);
            } catch (Exception ignore) {

            }
            Map<String, String> ret = new HashMap<>(2);
            String url = getModelUrl(entityNumber, id);
            ret.put("modelurl", url);
            logger.info(String.format("GENE_WORKFLOWURL:modelUrl[%s]", url));
            return ret;
        }
        return null;
    }

    /**
     * Despite the name, this only excludes the business-flow designer; a view with no show
     * parameter counts as an empty form id and is accepted.
     */
    private boolean isWorkdlowDesigner(IFormView formView) {
        if (formView == null)
            return false;
        //仅排除业务流程设计器页面
        String formId = formView.getFormShowParameter() == null ? "" : formView.getFormShowParameter().getFormId();
        return !"ide_bizflowdesigner".equals(formId);
    }

    /**
     * Builds a bizAction link whose gaiParams JSON is assembled by string concatenation, with no
     * escaping. For entityNumber abc and modelId 5 it ends with
     * {"source":"gpt","modelId":"5","appNumber":"wf","entityNumber":"abc"}. When modelId is empty
     * the modelId member is left out.
     */
    private String getModelUrl(String entityNumber, Long modelId) {
        if (WfUtils.isEmpty(modelId)) {
            return "bizAction://currentPage?gaiShow=1&gaiLock=1&method=recommend&gaiAction=openWorkFlow&title=工作流设计&fromId=pc_main_console&gaiParams={\"source\":\"gpt\",\"appNumber\":\"wf\",\"entityNumber\":\"" + entityNumber + "\"}";
        }
        return "bizAction://currentPage?gaiShow=1&gaiLock=1&method=recommend&gaiAction=openWorkFlow&title=工作流设计&fromId=pc_main_console&gaiParams={\"source\":\"gpt\",\"modelId\":\"" + modelId + "\",\"appNumber\":\"wf\",\"entityNumber\":\"" + entityNumber + "\"}";

    }

    /**
     * Opens the main console as a new window and passes the app, source, model id and bill as
     * custom parameters. A null modelId is passed as the text "null".
     */
    private void openAuditFlowDesigner(String entityNumber, Long modelId, IFormView formView) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pc_main_console");
        param.setCaption(ResManager.loadKDString("北辰流程云服务平台", "WFGPTDesignerAction_9", "bos-wf-formplugin"));
        param.setCustomParam("appNumber", "wf");
        param.setCustomParam("source", "gpt");
        param.setCustomParam(MODELID, String.valueOf(modelId));
        param.setCustomParam("entityNumber", entityNumber);
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        formView.showForm(param);
    }

    /**
     * Lists the display names of properties whose parent is a BillEntityType and whose type is one
     * of the listed property classes. Names are joined with a trailing comma, so fields named A
     * and B give "A,B,", and they follow the iteration order of getAllFields.
     */
    private Map<String, String> getBillFieldNames(String entityNumber) {
        Map<String, String> fieldNameMap = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        Set<Map.Entry<String, IDataEntityProperty>> fieldsEntrySet = fields.entrySet();
        StringBuilder fieldNames = new StringBuilder();
        for (Map.Entry<String, IDataEntityProperty> field : fieldsEntrySet) {
            IDataEntityProperty value = field.getValue();
            if (value == null) {
                continue;
            } else {
                if (value.getParent() instanceof BillEntityType) {
                    if (value instanceof TextProp || value instanceof DateTimeProp
                            || value instanceof MainOrgProp || value instanceof BillTypeProp
                            || value instanceof CurrencyProp
                            || value instanceof DecimalProp || value instanceof AmountProp
                            || value instanceof BooleanProp || value instanceof ComboProp
                            || value instanceof QtyProp || value instanceof UnitProp
                            || value instanceof PriceProp || value instanceof MaterielProp
                            || value instanceof BigIntProp || value instanceof IntegerProp
                            || value instanceof BillStatusProp) {
                        // For an entry parent the entry's display name is prefixed with no
                        // separator, so entry Lines and field Qty give "LinesQty".
                        String fieldName = (value.getParent() instanceof EntryType) ? (value.getParent().getDisplayName().toString() + ((IFieldHandle) value).getDisplayName().toString()) : ((IFieldHandle) value).getDisplayName().toString();
                        if (WfUtils.isNotEmpty(fieldName))
                            fieldNames.append(fieldName).append(",");
                    }
                }
            }
        }
        // No matching fields gives an empty string under fieldNames, not an error.
        logger.info(String.format("fieldNames are:[%s]", fieldNames.toString()));
        fieldNameMap.put("fieldNames", fieldNames.toString());
        return fieldNameMap;
    }

    /**
     * Returns a positive or otherwise non-empty model id, or throws the same message for a missing
     * value and for an id that fails the emptiness check.
     */
    private Long getModelId(Map<String, String> params) {
        String modelId = params.get(MODELID);
        if (WfUtils.isEmpty(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请检查参数modelId，确保打开正确的流程.", "WFGPTDesignerAction_10", "bos-wf-formplugin"));
        }
        // A parse failure is only logged and leaves mod at 0 for the check that follows.
        long mod = 0;
        try {
            mod = Long.parseLong(modelId);
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
        if (WfUtils.isEmpty(mod)) {
            throw new KDBizException(ResManager.loadKDString("请检查参数modelId，确保打开正确的流程.", "WFGPTDesignerAction_10", "bos-wf-formplugin"));
        }
        return mod;
    }

    /**
     * Builds the bill description. The first line pairs the bill's display name with its entity
     * number, followed by one line for each requested field that matches a display name exactly.
     */
    private Map<String, String> getBillInfo(String entityNumber, String fieldNames) {
        if (WfUtils.isEmpty(entityNumber)) {
            throw new KDBizException(GPTErrorCode.createEmptyParam(), ResManager.loadKDString("实体编码", "GPTErrorCode_5", "bos-wf-formplugin"));
        }
        MainEntityType entityType = null;
        try {
            // Lookup errors are logged and then reported the same way as an unknown entity number.
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        if (entityType == null) {
            throw new KDBizException(GPTErrorCode.createErrorEntityNumber(), entityNumber);
        }
        Map<String, String> ret = new HashMap<>(2);
        ret.put(BILLNAME, entityType.getName());
        StringBuilder toBill = new StringBuilder();
        toBill.append(String.format(ResManager.loadKDString("%1$s的entityNumber是%2$s", "GPTErrorCode_4", "bos-wf-formplugin"), entityType.getDisplayName(), entityNumber)).append("\r\n");
        if (WfUtils.isNotEmpty(fieldNames)) {
            // The split does no trimming, so for "Amount, Qty" the second name is " Qty" and
            // matches only a field whose display name has that leading space.
            List<String> fNames = Arrays.asList(fieldNames.split(","));
            matchFieldName(toBill, entityType, fNames);
        }
        ret.put(BILLDETAIL, toBill.toString());
        if (ret.isEmpty()) {
            ret.put(BILLNAME, ResManager.loadKDString("采购申请单", "WFGPTDesignerAction_11", "bos-wf-formplugin"));
            ret.put(BILLDETAIL, ResManager.loadKDString("采购申请单的entityNumber是pm_purapplybill ", "WFGPTDesignerAction_12", "bos-wf-formplugin") + "\n" + ResManager.loadKDString("合计金额: totalallamount", "WFGPTDesignerAction_13", "bos-wf-formplugin"));
        }
        logger.info(String.format("GET_DATA:%s", WfUtils.mapToString(ret)));
        return ret;
    }

    /**
     * Walks every field and appends a line for each one whose locale display name is in fNames.
     * Entry fields are keyed as entry name, dot, field key; for example, entry entryentity and key
     * qty give "entryentity.qty". Each property is cast to IFieldHandle, and two fields sharing a
     * display name both produce lines.
     */
    private void matchFieldName(StringBuilder toBill, MainEntityType type, List<String> fNames) {
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        Set<Map.Entry<String, IDataEntityProperty>> fieldsEntrySet = allFields.entrySet();
        for (Map.Entry<String, IDataEntityProperty> field : fieldsEntrySet) {
            String key = field.getKey();
            IDataEntityProperty value = field.getValue();
            if (value == null) {
                continue;
            } else {
                if (value.getParent() instanceof EntryType) {
                    key = value.getParent().getName() + "." + key;
                }
                if (((IFieldHandle) value).getDisplayName() != null && fNames.contains(((IFieldHandle) value).getDisplayName().getLocaleValue())) {
                    toBill.append(String.format(ResManager.loadKDString("%1$s字段: %2$s", "GPTErrorCode_2", "bos-wf-formplugin"), ((IFieldHandle) value).getDisplayName().getLocaleValue(), key)).append("\r\n");
                }
            }
        }
    }


}
