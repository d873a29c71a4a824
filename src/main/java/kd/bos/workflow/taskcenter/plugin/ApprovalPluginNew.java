/*
 * Base plugin for the approval pages, which share their state through the page cache.
 * getTaskInfoByParams resolves the task from the taskId, type and isPCShow parameters, downgrades
 * it to not-existing when the user has no relation to it, and caches the task, process, node and
 * bill values. Later steps read those values back from the cache: loading the bill page, the
 * approval record and the decision settings, and running the discuss, flowchart, pre-computation,
 * add-sign, extension-button and feedback actions. Subclasses call these steps in that order, and
 * the pages they open call back the class named by getPluginName.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * 审批页面插件基类：任务信息、单据页面、审批设置、审批决策和审批页面共用的操作
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin {

    protected static final Log logger = LogFactory.getLog(ApprovalPluginNew.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call here, together with the
     * ApprovalPluginNew_n keys.
     */
    private static final String PROJECT = "bos-wf-formplugin";

    /**
     * 任务不存在的原因：无权查看
     */
    public static final String TASKNOTEXISTREASON_NOPERMISSION = "taskNotExistReason_noPermission";

    /**
     * 单据页面所在的面板
     */
    protected static final String FLEXPANELAP_BILLINFO = "flexpanelap_billinfo";

    /**
     * 审批记录所在的面板
     */
    protected static final String FLEXPANELAP_APPROVALRECORD = "flexpanelap_approvalrecord";

    /**
     * Default toolbar key for showPageForView, used when the page has no mtoolbarapbuttnos
     * control.
     */
    private static final String MTOOLBARAP = "mtoolbarap";

    private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";

    private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";

    private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";

    /**
     * Cache key of the comma-terminated list of button keys that showPageForView leaves on the
     * toolbar.
     */
    private static final String BTNKEYS = "btnkeys";

    private static final String BTNVIEWFLOWCHART = "btnviewflowchart";

    /**
     * Used both as the button key and as the page-cache key of that button's caption (see
     * getApprovalDefaultSetting).
     */
    private static final String BTNPRECOMPUTATOR = "btnprecomputator";

    /**
     * 单据摘要页面（单据没有移动端表单时，以摘要显示单据）
     */
    protected static final String BILLSUMMARY_FORMID = "wf_billsummary_mob";

    protected static final String APPROVALRECORD_FORMID = "wf_approvalrecord";

    protected static final String APPROVALRECORD_MOB_FORMID = "wf_approvalrecord_mob";

    protected static final String DISCUSS_FORMID = "wf_discuss_mob";

    protected static final String PRECOMPUTATOR_FORMID = "wf_precomputator_mob";

    protected static final String ADDSIGN_FORMID = "wf_addsign_mob";

    /**
     * 扩展按钮的操作：小写的操作编码 -> 按钮
     */
    private static final String EXTENDBTNOPERATIONS = "extendBtnOperations";

    /**
     * Cache key of the JSON bill-page description written by loadBillPage.
     */
    private static final String FORMSHOWPARAMETER = "FormShowParameter";

    private static final String CUSPARAMS = "CustomParams";

    private static final String APPTYPE = "apptype";

    /**
     * Callback id that ties the message shown by dealWithExceptionForInitial to the close in
     * confirmCallBack.
     */
    private static final String CALLBACK_INITIALEXCEPTION = "callBack_initialException";

    @Override
    public void registerListener(EventObject e) {
        // 附加说明的添加与撤回是页面上固定的控件
        addClickListeners(LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL);
    }

    /**
     * 打开前：isPCShow（PC页面为true，移动端页面为false）与页面自身的pageId放入自定义参数
     */
    protected void setPreOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        FormShowParameter parameter = e.getFormShowParameter();
        parameter.setCustomParam("isPCShow", isPCShow);
        // The page's own pageId is stored before it opens, so it travels with the other custom
        // parameters.
        parameter.setCustomParam(ApprovalPluginUtil.APPROVALPAGEID, parameter.getPageId());
    }

    /**
     * 按参数（taskId、type、isPCShow）取任务的处理上下文，并把页面用到的任务信息放入页面缓存
     */
    protected TaskHandleContext getTaskInfoByParams(Map<String, Object> customParams) {
        // A blank type becomes null rather than an empty string, and is passed as null to the
        // context.
        String type = WfUtils.isEmptyString(customParams.get("type")) ? null : customParams.get("type").toString();
        // toLong yields null for a blank or non-numeric id; in that case the task service is not
        // called and a context marked REASON_NOTEXIST is built locally.
        Long taskId = toLong(customParams.get("taskId"));
        Long userId = RequestContext.get().getCurrUserId();
        TaskHandleContext context;
        if (null == taskId) {
            context = new TaskHandleContext();
            context.setUserId(userId);
            context.setType(type);
            context.setTaskNotExistReason(TaskHandleContext.REASON_NOTEXIST);
        } else {
            context = getTaskService().getTaskHandleContext(taskId, userId, type);
        }
        // String.valueOf turns a missing isPCShow into "null", which parses as false, so the
        // default is the mobile page.
        context.setPcShow(Boolean.parseBoolean(String.valueOf(customParams.get("isPCShow"))));
        // 与任务无关的人（非处理人、参与人、发起人）不能查看任务
        if (context.getTaskExist() && !WfPermUtils.isTaskRelationship(Arrays.asList(taskId), userId)
            && !WfPermUtils.isProcessStartUser(context.getTask().getProcessInstanceId(), userId)) {
            logger.info(String.format("getTaskInfoByParams: user %s has no relation to task %s", userId, taskId));
            context.setTaskExist(Boolean.FALSE);
            // Marking the task as not existing makes setPageCacheForTask cache no task data, and
            // getTaskNotExistInfo then shows the permission message.
            context.setTaskNotExistReason(TASKNOTEXISTREASON_NOPERMISSION);
        }
        setPageCacheForTask(context, customParams);
        return context;
    }

    private void setPageCacheForTask(TaskHandleContext context, Map<String, Object> customParams) {
        // putPageCache removes the key for null values, so a value left from an earlier task does
        // not survive a reload where the task is missing.
        putPageCache(ApprovalPluginUtil.TASKEXIST, context.getTaskExist());
        putPageCache("tasktype", context.getType());
        putPageCache("taskid", context.getTaskId());
        TaskInfo task = context.getTaskExist() ? context.getTask() : null;
        // 待办已不由当前用户处理（已处理，或用户已不是参与人）时只能查看
        boolean onlyView = Boolean.parseBoolean(String.valueOf(customParams.get("onlyView")));
        if (null != task && "toHandle".equals(context.getType())) {
            // Precedence groups this as onlyView || ended || (!participant && !coordinator). For
            // example, a toHandle task still running whose user is only a coordinator stays
            // editable, while an ended task is view-only whatever the user's role.
            onlyView = onlyView || null != task.getEndTime() || !WfPermUtils.isTaskParticipant(Arrays.asList(context.getTaskId()),
                context.getUserId()) && !WfPermUtils.isTaskCoordinates(Arrays.asList(context.getTaskId()), context.getUserId());
        }
        putPageCache("onlyView", onlyView);
        putPageCache("fromHistory", Boolean.parseBoolean(String.valueOf(customParams.get("fromHistory"))));
        FlowElement element = context.getTaskExist() ? context.getFlowElement() : null;
        putPageCache("processInstanceId", null == task ? null : task.getProcessInstanceId());
        putPageCache("processDefinitionId", null == task ? null : task.getProcessDefinitionId());
        putPageCache("taskdefinitionkey", null == task ? null : task.getTaskDefinitionKey());
        putPageCache("businesskey", null == task ? null : task.getBusinessKey());
        putPageCache("entitynumber", null == task ? null : task.getEntityNumber());
        // getEntityName and getSubject are LocaleStrings, so the cached values are the localized
        // text.
        putPageCache("entityname", null == task ? null : task.getEntityName().getLocaleValue());
        putPageCache("executionid", null == task ? null : task.getExecutionId());
        putPageCache("assigneeid", null == task ? null : task.getAssigneeId());
        putPageCache("parenttaskid", null == task ? null : task.getParentTaskId());
        putPageCache("BILLNO", null == task ? null : task.getBillNo());
        String subject = null == task ? null : task.getSubject().getLocaleValue();
        // When the subject is empty the bill number is shown instead.
        putPageCache("subjectformob", WfUtils.isNotEmpty(subject) ? subject : (null == task ? null : task.getBillNo()));
        // 任务的挂起状态：1激活，2挂起；流程实例是否还在运行
        putPageCache("SUSPENSIONSTATE", null == task ? null : (task.isSuspended() ? "2" : "1"));
        // ACTIVESTATE is true only when the runtime service still finds the process instance.
        putPageCache("ACTIVESTATE", null == task ? null
            : null != getRuntimeService().getProcessInstance(task.getProcessInstanceId()));
        // isTrue accepts "1" as well as "true", so numeric and boolean flags both work.
        putPageCache("isYunzhijiaTask", null == task ? null : isTrue(task.get("yunzhijiatask")));
        putPageCache("isBackToBackVote", null == element ? null : isTrue(element.getProperty("backToBackVote")));
        putPageCache("validateOperation", null == element ? null : element.getProperty("validateOperation"));
        // 单据是否存在与单据的显示页面：单据的移动端表单，没有时以单据摘要（实体编码加$）显示
        String realFormKey = null;
        boolean billExist = false;
        if (null != task) {
            // Without a mobile form key the entity number plus "$" is used, e.g. "er_bill" becomes
            // "er_bill$", which isBillSummary then treats as the summary form.
            realFormKey = WfUtils.isNotEmpty(task.getMobileFormKey()) ? task.getMobileFormKey() : task.getEntityNumber() + "$";
            // The existence query runs only when both the entity number and the business key are
            // non-empty; otherwise the bill counts as missing.
            billExist = WfUtils.isNotEmpty(task.getEntityNumber()) && WfUtils.isNotEmpty(task.getBusinessKey())
                && QueryServiceHelper.exists(task.getEntityNumber(), task.getBusinessKey());
        }
        putPageCache("realFormKey", realFormKey);
        putPageCache("isBillExist", billExist);
    }

    /**
     * 任务不存在的提示
     */
    protected String getTaskNotExistInfo(String reason) {
        if (TASKNOTEXISTREASON_NOPERMISSION.equals(reason)) {
            return ResManager.loadKDString("您没有查看该任务的权限。", "ApprovalPluginNew_1", PROJECT);
        }
        return ResManager.loadKDString("该任务不存在，可能已经被处理或撤回。", "ApprovalPluginNew_2", PROJECT);
    }

    /**
     * 在单据面板中打开单据页面（单据存在时），缓存isBillExist、realFormKey、billPageId，
     * 以及单据页面参数FormShowParameter（JSON，CustomParams中有apptype、mobileMobFlag）
     */
    protected void loadBillPage(TaskHandleContext context) {
        // Reads the values setPageCacheForTask stored, so getTaskInfoByParams must run first; with
        // an empty cache the bill counts as missing.
        String realFormKey = getPageCache().get("realFormKey");
        boolean billExist = Boolean.parseBoolean(getPageCache().get("isBillExist"));
        String businessKey = getPageCache().get("businesskey");
        String entityNumber = getPageCache().get("entitynumber");
        putPageCache("realFormKey", realFormKey);
        putPageCache("isBillExist", billExist);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String apptype = ApprovalPluginUtil.getApptype(customParams.get(APPTYPE));
        Object mobileMobFlag = customParams.get("mobileMobFlag");

        boolean billSummary = isBillSummary(realFormKey);
        FormShowParameter billParameter = new FormShowParameter();
        billParameter.setFormId(billSummary ? BILLSUMMARY_FORMID : realFormKey);
        billParameter.setCustomParam("pkId", businessKey);
        billParameter.setCustomParam("entitynumber", entityNumber);
        billParameter.setCustomParam(APPTYPE, apptype);
        billParameter.setCustomParam("mobileMobFlag", mobileMobFlag);
        // 待办且可处理时单据可编辑，其他情况只能查看
        boolean editable = context.getTaskExist() && null == context.getTask().getEndTime()
            && "toHandle".equals(getPageCache().get("tasktype")) && !Boolean.parseBoolean(getPageCache().get("onlyView"))
            && !Boolean.parseBoolean(getPageCache().get("fromHistory")) && !context.getTaskCoordinate();
        billParameter.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        // The bill form is embedded in the bill panel rather than opened as a separate page.
        billParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billParameter.getOpenStyle().setTargetKey(FLEXPANELAP_BILLINFO);

        if (billExist) {
            getView().showForm(billParameter);
            // billPageId is cached only when the bill page was actually shown; removing it
            // otherwise lets showExtenBtns report that there is no bill page.
            getPageCache().put("billPageId", billParameter.getPageId());
        } else {
            getPageCache().remove("billPageId");
            getView().setVisible(Boolean.FALSE, FLEXPANELAP_BILLINFO);
            // The tip appears only when the task exists, so a missing task does not also raise a
            // missing-bill message.
            if (context.getTaskExist()) {
                getView().showTipNotification(ResManager.loadKDString("单据不存在，可能已被删除。", "ApprovalPluginNew_3", PROJECT));
            }
        }

        // The JSON description is cached even when the bill page is not shown, using the form id,
        // page id and status of the parameter built above.
        Map<String, Object> cusParams = new LinkedHashMap<>();
        cusParams.put(APPTYPE, apptype);
        cusParams.put("mobileMobFlag", mobileMobFlag);
        Map<String, Object> parameterData = new LinkedHashMap<>();
        parameterData.put("FormId", billParameter.getFormId());
        parameterData.put("PageId", billParameter.getPageId());
        parameterData.put("PkId", businessKey);
        parameterData.put("Status", billParameter.getStatus().name());
        parameterData.put(CUSPARAMS, cusParams);
        getPageCache().put(FORMSHOWPARAMETER, SerializationUtils.toJsonString(parameterData));
    }

    private static boolean isBillSummary(String formKey) {
        // True for keys ending in "$" or containing "billSummary" (case-sensitive). For example,
        // "er_bill$" is true and "er_bill_mob" is false; an empty key is false.
        return WfUtils.isNotEmpty(formKey) && (formKey.endsWith("$") || formKey.contains("billSummary"));
    }

    /**
     * 审批记录：isShowRecord为true且有流程实例时打开审批记录页面（PC或移动端），
     * isShowInPage为true时显示在页面的审批记录面板中，否则浮动显示；isHideYzj隐藏云之家的讨论记录
     */
    protected void showApprovalRecord(Boolean isPCShow, Boolean isShowRecord, Boolean isHideYzj, Boolean isShowInPage) {
        String processInstanceId = getPageCache().get("processInstanceId");
        // Boolean.TRUE.equals treats a null flag as false, so the record is opened only on an
        // explicit true and only when a process instance is cached.
        if (!Boolean.TRUE.equals(isShowRecord) || WfUtils.isEmpty(processInstanceId)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(Boolean.TRUE.equals(isPCShow) ? APPROVALRECORD_FORMID : APPROVALRECORD_MOB_FORMID);
        parameter.setCaption(ResManager.loadKDString("审批记录", "ApprovalPluginNew_4", PROJECT));
        // The cached instance id is parsed back to a Long for the record page.
        parameter.setCustomParam("processInstanceId", Long.valueOf(processInstanceId));
        parameter.setCustomParam("businesskey", getPageCache().get("businesskey"));
        parameter.setCustomParam("entitynumber", getPageCache().get("entitynumber"));
        parameter.setCustomParam("isPCShow", isPCShow);
        parameter.setCustomParam("isHideYzj", isHideYzj);
        if (Boolean.TRUE.equals(isShowInPage)) {
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(FLEXPANELAP_APPROVALRECORD);
        } else {
            // Without isShowInPage the record opens as a floating page instead of inside the
            // record panel.
            parameter.getOpenStyle().setShowType(ShowType.Floating);
        }
        getView().showForm(parameter);
    }

    /**
     * 隐藏云之家功能：参数isHideYzj为true，或从钉钉打开
     */
    protected boolean isHideYzj() {
        // True when the isHideYzj parameter is set or when isFromDingDing matches the apptype.
        return isTrue(getView().getFormShowParameter().getCustomParam("isHideYzj")) || isFromDingDing();
    }

    /**
     * 隐藏讨论：参数isHideDiscuss为true
     */
    protected boolean isHideDiscuess() {
        return isTrue(getView().getFormShowParameter().getCustomParam("isHideDiscuss"));
    }

    /**
     * 页面初始化异常：记日志，隐藏操作按钮并提示，用户确认后关闭页面
     */
    protected void dealWithExceptionForInitial(Exception e) {
        logger.error("审批页面初始化异常：" + e.getMessage(), e);
        // Hides the action toolbar and the add-feedback label so nothing can be done on a page
        // that failed to initialize.
        getView().setVisible(Boolean.FALSE, MTOOLBARAPBUTTNOS, LABELAP_ADDFEEDBACK);
        String message;
        // The message is chosen in order: the task-already-handled text for a missing object, then
        // the exception's own message for business or message-service errors that carry one, then
        // a generic text.
        if (e instanceof WFObjectNotFoundException) {
            message = WFMultiLangConstants.getTaskAlreadyDealName();
        } else if ((e instanceof KDBizException || e instanceof WFMessageServiceException) && WfUtils.isNotEmpty(e.getMessage())) {
            message = e.getMessage();
        } else {
            message = ResManager.loadKDString("页面初始化失败，请联系管理员。", "ApprovalPluginNew_5", PROJECT);
        }
        // The message carries the callback id, and confirmCallBack closes the page once the user
        // dismisses it.
        getView().showMessage(message, MessageTypes.Default, new ConfirmCallBackListener(CALLBACK_INITIALEXCEPTION));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 初始化异常的提示确认后关闭页面
        if (CALLBACK_INITIALEXCEPTION.equals(messageBoxClosedEvent.getCallBackId())) {
            getView().close();
        }
    }

    /**
     * 审批页面按钮的默认名称（新的map，可按页面改写后放入页面缓存）
     */
    protected Map<String, String> getApprovalDefaultSetting() {
        // A LinkedHashMap keeps the insertion order. Each key becomes a page-cache key through
        // setPageCacheForApprovalSetting and is later read back as a caption, e.g.
        // groupdiscussname, btnaddsignname and btnviewflowchartname.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("mbaritem_approvalname", ResManager.loadKDString("同意", "ApprovalPluginNew_6", PROJECT));
        map.put("mbaritem_rejectname", ResManager.loadKDString("驳回", "ApprovalPluginNew_7", PROJECT));
        map.put("mbaritem_morename", ResManager.loadKDString("更多", "ApprovalPluginNew_8", PROJECT));
        // The configured coordinate name fills the %s of the reply template.
        map.put("mbaritem_coordinatename", String.format(ResManager.loadKDString("%s回复", "ApprovalPluginNew_9", PROJECT),
            WfConfigurationUtil.getCoordinateName()));
        map.put("btnwithdrawname", ResManager.loadKDString("撤回", "ApprovalPluginNew_10", PROJECT));
        map.put("btnwithdrawprocessname", ResManager.loadKDString("撤回流程", "ApprovalPluginNew_11", PROJECT));
        map.put("btnremindername", WfConfigurationUtil.getUrgeName());
        map.put("btnviewflowchartname", ResManager.loadKDString("查看流程", "ApprovalPluginNew_12", PROJECT));
        map.put(BTNPRECOMPUTATOR, ResManager.loadKDString("预计算", "ApprovalPluginNew_13", PROJECT));
        map.put("btntransfername", WfConfigurationUtil.getTransferName());
        map.put("btncirculationname", WfConfigurationUtil.getCirculationName());
        map.put("btncoordinatename", WfConfigurationUtil.getCoordinateName());
        map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());
        map.put("btnaddsignname", ResManager.loadKDString("加签", "ApprovalPluginNew_14", PROJECT));
        map.put("discussname", ResManager.loadKDString("讨论", "ApprovalPluginNew_15", PROJECT));
        map.put("groupdiscussname", ResManager.loadKDString("群组讨论", "ApprovalPluginNew_16", PROJECT));
        map.put("reviewdiscussname", ResManager.loadKDString("审核讨论", "ApprovalPluginNew_17", PROJECT));
        return map;
    }

    protected void setPageCacheForApprovalSetting(Map<String, String> map) {
        // Every entry is copied, and an entry with a null value removes its key through
        // putPageCache.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            putPageCache(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 审批节点的决策与开关放入页面缓存：decisionsInfoMap（decisionList的approvaldecisionvalue为
     * “名称_and_编码_and_类型”，decisionIsMore为同意类、不同意类决策是否多于一个），每个决策的“编码mobMode”
     * （原编码与小写编码各一份），btntransfer、btncirculation、btncoordinate、isAllowTransfer、allowaddsign、
     * showExtbtns（节点设置了才有）、manualSuspend
     */
    protected void setPageCacheForAudit(TaskHandleContext context) {
        FlowElement element = context.getFlowElement();
        // A node that is not an AuditTask (or a null node) yields no decisions, so decisionList is
        // empty and both "more" flags are false.
        List<DecisionOption> decisions = element instanceof AuditTask ? ((AuditTask)element).getDecisionOptions()
            : new ArrayList<DecisionOption>();
        List<Map<String, Object>> decisionList = new ArrayList<>(decisions.size());
        int approveCount = 0;
        int notApproveCount = 0;
        for (DecisionOption decision : decisions) {
            String auditType = decision.getAuditType();
            // The value has the form name_and_number_and_type, e.g. "Agree_and_A01_and_approve";
            // the opinion dialog splits it on "_and_".
            String value = decision.getName() + "_and_" + decision.getNumber() + "_and_" + auditType;
            Map<String, Object> decisionItem = new HashMap<>(1);
            decisionItem.put("approvaldecisionvalue", value);
            decisionList.add(decisionItem);
            // approve counts toward the agree side; reject, terminate and forceReject count toward
            // the other side; any other type counts toward neither. For example, two approve
            // decisions and one reject give decisionApprovalMore true and decisionNotApprovalMore
            // false.
            if ("approve".equals(auditType)) {
                approveCount++;
            } else if ("reject".equals(auditType) || "terminate".equals(auditType) || "forceReject".equals(auditType)) {
                notApproveCount++;
            }
            // 点击按钮时编码可能是原样或小写
            if (WfUtils.isNotEmpty(decision.getNumber())) {
                getPageCache().put(decision.getNumber() + "mobMode", value);
                // A number that is already lowercase writes the same key twice with the same
                // value.
                getPageCache().put(decision.getNumber().toLowerCase() + "mobMode", value);
            }
        }
        Map<String, Boolean> decisionIsMore = new HashMap<>(2);
        decisionIsMore.put("decisionApprovalMore", approveCount > 1);
        decisionIsMore.put("decisionNotApprovalMore", notApproveCount > 1);
        Map<String, Object> decisionsInfoMap = new HashMap<>(2);
        decisionsInfoMap.put("decisionList", decisionList);
        decisionsInfoMap.put("decisionIsMore", decisionIsMore);
        getPageCache().put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));

        // Each switch comes from isNodeSettingOn, which is false when there is no node.
        putPageCache("btntransfer", isNodeSettingOn(element, "allowTransfer"));
        putPageCache("btncirculation", isNodeSettingOn(element, "allowCirculation"));
        putPageCache("btncoordinate", isNodeSettingOn(element, "allowCoordinate"));
        putPageCache("isAllowTransfer", isNodeSettingOn(element, "allowCoordinateTransfer"));
        putPageCache("allowaddsign", isNodeSettingOn(element, "allowAddSign"));
        // 节点没有设置时不缓存，按显示处理
        Object showExtendBtns = null == element ? null : element.getProperty("showExtendBtns");
        putPageCache("showExtbtns", null == showExtendBtns ? null : isTrue(showExtendBtns));
        // The task must exist before isSuspended is read; otherwise false is cached.
        putPageCache("manualSuspend", context.getTaskExist() && context.getTask().isSuspended());
    }

    /**
     * AuditTask nodes answer through their own isSettingOn; other nodes through the raw property
     * read with isTrue; a null node is false.
     */
    private static boolean isNodeSettingOn(FlowElement element, String key) {
        if (element instanceof AuditTask) {
            return ((AuditTask)element).isSettingOn(key);
        }
        return null != element && isTrue(element.getProperty(key));
    }

    /**
     * 放按钮的工具栏：页面有按钮工具栏mtoolbarapbuttnos时用它，否则用给定的工具栏
     */
    protected String getMToolbarName(IFormView view, String defaultKey) {
        // Presence of the mtoolbarapbuttnos control is checked on the given view, not necessarily
        // on this page.
        return null != view.getControl(MTOOLBARAPBUTTNOS) ? MTOOLBARAPBUTTNOS : defaultKey;
    }

    /**
     * 从钉钉打开：参数apptype为dingding
     */
    protected boolean isFromDingDing() {
        return "dingding".equalsIgnoreCase(ApprovalPluginUtil.getApptype(getView().getFormShowParameter().getCustomParam(APPTYPE)));
    }

    /**
     * 流程还在运行时可以预计算
     */
    protected boolean canShowPreComputerBtn() {
        String processInstanceId = getPageCache().get("processInstanceId");
        // Queries the runtime service on every call, so a process that has ended since the page
        // loaded is detected.
        return WfUtils.isNotEmpty(processInstanceId) && null != getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
    }

    /**
     * 当前任务的节点，没有时为null
     */
    protected FlowElement getAuditTaskElements() {
        String processDefinitionId = getPageCache().get("processDefinitionId");
        String taskDefinitionKey = getPageCache().get("taskdefinitionkey");
        // Returns null before any repository lookup when either id is missing from the cache, e.g.
        // after a missing task cleared them.
        if (WfUtils.isEmpty(processDefinitionId) || WfUtils.isEmpty(taskDefinitionKey)) {
            return null;
        }
        return getRepositoryService().getFlowElement(Long.valueOf(processDefinitionId), taskDefinitionKey);
    }

    /**
     * 当前审批节点的扩展按钮
     */
    protected List<ExtendBtn> getExtendBtns() {
        FlowElement element = getAuditTaskElements();
        return element instanceof AuditTask ? ((AuditTask)element).getExtendBtns() : new ArrayList<ExtendBtn>();
    }

    /**
     * 移动端扩展按钮在单据页面上执行操作：按小写的操作编码缓存非PC按钮的操作编码与名称，点击时按它找操作
     */
    protected void showMobileBillForExtendBtn(TaskHandleContext context) {
        // A LinkedHashMap keeps button order; a later button whose lowercase operation number
        // matches an earlier one replaces it.
        Map<String, Map<String, String>> operations = new LinkedHashMap<>();
        if (context.getFlowElement() instanceof AuditTask) {
            for (ExtendBtn extendBtn : ((AuditTask)context.getFlowElement()).getExtendBtns()) {
                // Buttons whose display type is "pc" and buttons without an operation number are
                // left out.
                if (!"pc".equals(extendBtn.getDisplayType()) && WfUtils.isNotEmpty(extendBtn.getOperationNumber())) {
                    Map<String, String> operation = new HashMap<>(2);
                    operation.put("operationNumber", extendBtn.getOperationNumber());
                    operation.put("btnName", extendBtn.getBtnName());
                    operations.put(extendBtn.getOperationNumber().toLowerCase(), operation);
                }
            }
        }
        getPageCache().put(EXTENDBTNOPERATIONS, SerializationUtils.toJsonString(operations));
    }

    /**
     * 执行扩展按钮（id为小写的操作编码）：在单据页面上执行它的操作
     */
    @SuppressWarnings("unchecked")
    protected void showExtenBtns(String id) {
        String operationsJson = getPageCache().get(EXTENDBTNOPERATIONS);
        // When nothing is cached the map is empty, so any id ends in the not-found tip.
        Map<String, Map<String, String>> operations = WfUtils.isEmpty(operationsJson) ? new HashMap<String, Map<String, String>>()
            : (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(operationsJson, Map.class);
        // The id must equal the lowercase operation number used as the key in
        // showMobileBillForExtendBtn.
        Map<String, String> operation = operations.get(id);
        if (null == operation) {
            getView().showTipNotification(String.format(ResManager.loadKDString("扩展按钮%s不存在。", "ApprovalPluginNew_18", PROJECT), id));
            return;
        }
        String btnName = operation.get("btnName");
        // The bill view is found in the session by the billPageId that loadBillPage cached only
        // when the bill was shown.
        IFormView billView = SessionManager.getCurrent().getView(getPageCache().get("billPageId"));
        if (null == billView) {
            getView().showTipNotification(String.format(ResManager.loadKDString("单据页面不存在，不能执行%s。", "ApprovalPluginNew_19", PROJECT),
                btnName));
            return;
        }
        try {
            OperationResult result = billView.invokeOperation(operation.get("operationNumber"));
            // A null result is treated as success; only an explicit failed result is shown as an
            // operation result.
            if (null != result && !result.isSuccess()) {
                getView().showOperationResult(result);
            } else {
                getView().showSuccessNotification(ApprovalPluginUtil.getSuccessTips(btnName, null));
            }
        } catch (Exception e) {
            logger.error("showExtenBtns: " + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s失败：%2$s", "ApprovalPluginNew_20", PROJECT), btnName,
                e.getMessage()));
        }
    }

    /**
     * 当前用户须是任务（仍在处理中）的参与人（entity为参与人表）；否则按showTip提示
     */
    protected boolean canDoOperation(String entity, boolean showTip) {
        String taskId = getPageCache().get("taskid");
        // Fails first when no task id is cached or the task row no longer exists in wf_task.
        if (WfUtils.isEmpty(taskId) || !WfUtils.exist("wf_task", taskId)) {
            if (showTip) {
                getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPluginNew_21", PROJECT));
            }
            return false;
        }
        // The given entity must hold a row with both this task id and the current user's id.
        QFilter[] filters = {new QFilter("taskid", "=", taskId), new QFilter("userid", "=", RequestContext.get().getCurrUserId())};
        if (BusinessDataServiceHelper.load(entity, "taskid,userid", filters).length == 0) {
            if (showTip) {
                getView().showTipNotification(ResManager.loadKDString("您不是该任务的参与人，不能进行此操作。", "ApprovalPluginNew_22", PROJECT));
            }
            return false;
        }
        return true;
    }

    /**
     * 群组讨论（需启用云之家）
     */
    protected void showGroupDiscussFunc() {
        if (!WfConfigurationUtil.isYunzhijiaEnable()) {
            getView().showTipNotification(ResManager.loadKDString("未启用云之家，不能讨论。", "ApprovalPluginNew_23", PROJECT));
            return;
        }
        // The caption is the groupdiscussname cached from the approval settings.
        showDiscussForm("group", getPageCache().get("groupdiscussname"));
    }

    /**
     * 审核讨论（需启用云之家，且是云之家的任务）
     */
    protected void showReviewDiscussFunc() {
        if (!WfConfigurationUtil.isYunzhijiaEnable()) {
            getView().showTipNotification(ResManager.loadKDString("未启用云之家，不能讨论。", "ApprovalPluginNew_23", PROJECT));
            return;
        }
        // Both checks must pass; the second reads the task flag cached by setPageCacheForTask.
        if (!Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"))) {
            getView().showTipNotification(ResManager.loadKDString("不是云之家的任务，不能发起审核讨论。", "ApprovalPluginNew_24", PROJECT));
            return;
        }
        showDiscussForm("review", getPageCache().get("reviewdiscussname"));
    }

    private void showDiscussForm(String discussType, String caption) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("discussType", discussType);
        customParam.put("taskid", getPageCache().get("taskid"));
        customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
        customParam.put("businesskey", getPageCache().get("businesskey"));
        customParam.put("entitynumber", getPageCache().get("entitynumber"));
        customParam.put("subject", getPageCache().get("subjectformob"));
        // No callback name is passed, so closing the discuss page triggers no callback here.
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, DISCUSS_FORMID, customParam, caption, getPluginName(), null,
            getView());
    }

    /**
     * 查看流程：当前流程实例的流程图
     */
    protected void showViewFlowChartFunc() {
        String processInstanceId = getPageCache().get("processInstanceId");
        if (WfUtils.isEmpty(processInstanceId)) {
            getView().showTipNotification(ResManager.loadKDString("没有流程实例，无法查看流程图。", "ApprovalPluginNew_25", PROJECT));
            return;
        }
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        // The flowchart opens floating for the cached process instance.
        new AbstractViewFlowchart().viewFlowchartWithProcInstId(getView(), openStyle, Long.valueOf(processInstanceId));
    }

    /**
     * 预计算：流程运行中时打开预计算页面
     */
    protected void showViewPreComputatorFunc() {
        if (!canShowPreComputerBtn()) {
            getView().showTipNotification(ResManager.loadKDString("流程已结束，不能预计算。", "ApprovalPluginNew_26", PROJECT));
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        // The Long parse is safe here because canShowPreComputerBtn has already required a
        // non-empty instance id.
        customParam.put("processInstanceId", Long.valueOf(getPageCache().get("processInstanceId")));
        customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
        customParam.put("taskid", getPageCache().get("taskid"));
        customParam.put("businesskey", getPageCache().get("businesskey"));
        customParam.put("entitynumber", getPageCache().get("entitynumber"));
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, PRECOMPUTATOR_FORMID, customParam,
            getPageCache().get(BTNPRECOMPUTATOR), getPluginName(), null, getView());
    }

    /**
     * 加签：打开加签页面，关闭后由showAddSignPageCallBack接收
     */
    protected void showAddSignPageMobile() {
        String taskId = getPageCache().get("taskid");
        String title = getPageCache().get("btnaddsignname");
        // Requires a cached taskid, which Long.valueOf parses; a suspended task is refused with an
        // error that includes the button's caption.
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。",
                "ApprovalPluginNew_27", PROJECT), title));
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("taskid", taskId);
        customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
        customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
        customParam.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
        customParam.put("businesskey", getPageCache().get("businesskey"));
        customParam.put("entitynumber", getPageCache().get("entitynumber"));
        customParam.put(APPTYPE, ApprovalPluginUtil.getApptype(getView().getFormShowParameter().getCustomParam(APPTYPE)));
        // The add-sign page calls back showAddSignPageCallBack on the class named by
        // getPluginName.
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, ADDSIGN_FORMID, customParam, title, getPluginName(),
            "showAddSignPageCallBack", getView());
    }

    /**
     * 单据以摘要显示时（没有单据页面可提交），处理页面须知道单据：isBillSummary，以及单据的实体、编码与单据号
     */
    protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
        // The bill details are added only for the summary case; otherwise the map gets just
        // isBillSummary set to false.
        boolean billSummary = isBillSummary(getPageCache().get("realFormKey"));
        customParam.put("isBillSummary", billSummary);
        if (billSummary) {
            customParam.put("entitynumber", getPageCache().get("entitynumber"));
            customParam.put("businesskey", getPageCache().get("businesskey"));
            customParam.put("BILLNO", getPageCache().get("BILLNO"));
        }
    }

    /**
     * 子页面关闭时回调的插件
     */
    protected String getPluginName() {
        // Uses the runtime class, so callbacks from child pages reach the concrete subclass rather
        // than this base class.
        return getClass().getName();
    }

    /**
     * 驳回可回到的节点：dataItems（最近处理的节点在前，每项nodeId、nodeName、userId、userName）
     */
    protected Map<String, Object> getNextNodeData(String auditNumber, String auditType, TaskHandleContext context) {
        // With no context the task id is parsed from the cache, which must then hold it.
        Long taskId = null != context ? context.getTaskId() : Long.valueOf(getPageCache().get("taskid"));
        List<Map<String, Object>> dataItems = new ArrayList<>();
        // Only reject and forceReject look up nodes; any other audit type returns an empty
        // dataItems list.
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            List<Map<String, Object>> nodes = getTaskService().getRejectNodes(taskId);
            // The service list is reversed, e.g. nodes [A, B, C] become [C, B, A].
            for (int i = nodes.size() - 1; i >= 0; i--) {
                dataItems.add(nodes.get(i));
            }
        }
        Map<String, Object> nextNodeMap = new HashMap<>(4);
        nextNodeMap.put("auditNumber", auditNumber);
        nextNodeMap.put("auditType", auditType);
        nextNodeMap.put("dataItems", dataItems);
        return nextNodeMap;
    }

    /**
     * 处理页面的节点行：nextNodeMapList（每行nodeId、nodeName、returnDataUserId、returnDataUserName），
     * 同时以JSON缓存为dataItems，选人时按它预选
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextNodeMap, String auditType, String auditNumber,
                                                             TaskHandleContext context) {
        List<Map<String, Object>> nextNodeMapList = new ArrayList<>();
        // A null map or a dataItems value that is not a List yields an empty nextNodeMapList.
        Object dataItems = null == nextNodeMap ? null : nextNodeMap.get("dataItems");
        if (dataItems instanceof List) {
            for (Map<String, Object> dataItem : (List<Map<String, Object>>)dataItems) {
                Map<String, Object> row = new HashMap<>();
                row.put("nodeId", dataItem.get("nodeId"));
                row.put("nodeName", dataItem.get("nodeName"));
                // userId is turned into a string so it matches returnDataUserId; a missing id
                // stays null.
                row.put("returnDataUserId", null == dataItem.get("userId") ? null : String.valueOf(dataItem.get("userId")));
                row.put("returnDataUserName", dataItem.get("userName"));
                nextNodeMapList.add(row);
            }
        }
        Map<String, Object> ret = new HashMap<>(4);
        ret.put("auditType", auditType);
        ret.put("auditNumber", auditNumber);
        ret.put("nextNodeMapList", nextNodeMapList);
        // The same map is cached as JSON under dataItems and also returned to the caller.
        getPageCache().put("dataItems", SerializationUtils.toJsonString(ret));
        return ret;
    }

    /**
     * 处理任务的终端：打开页面的应用（参数apptype），没有时为给定的终端
     */
    protected String getTerminalWay(String defaultWay) {
        String apptype = ApprovalPluginUtil.getApptype(getView().getFormShowParameter().getCustomParam(APPTYPE));
        // An empty apptype falls back to the given default.
        return WfUtils.isNotEmpty(apptype) ? apptype : defaultWay;
    }

    /**
     * 处理完成后是否留在页面上改为查看：单独打开的页面（没有父页面）留下，从其他页面打开的关闭
     */
    protected boolean isShowPageForView() {
        // True only when the page has no parent view.
        return null == getView().getParentView();
    }

    /**
     * 页面改为查看：工具栏只留查看流程与预计算
     */
    protected void showPageForView(String toolbarKey) {
        // Setting onlyView makes deleteFeedbackInfoById refuse and keeps later bill loads in view
        // mode.
        getPageCache().put("onlyView", Boolean.TRUE.toString());
        MToolbarAp mToolbarAp = new MToolbarAp();
        mToolbarAp.setKey(toolbarKey);
        StringBuilder btnkeys = new StringBuilder();
        // View flowchart is always added; pre-computation is added only while the process instance
        // still runs.
        mToolbarAp.getItems().add(createViewBarItem(BTNVIEWFLOWCHART, getPageCache().get("btnviewflowchartname")));
        btnkeys.append(BTNVIEWFLOWCHART).append(',');
        if (canShowPreComputerBtn()) {
            mToolbarAp.getItems().add(createViewBarItem(BTNPRECOMPUTATOR, getPageCache().get(BTNPRECOMPUTATOR)));
            btnkeys.append(BTNPRECOMPUTATOR).append(',');
        }
        mToolbarAp.setItemStyle(3);
        // The metadata replaces the toolbar that getMToolbarName picks, while visibility is set on
        // toolbarKey.
        getView().updateControlMetadata(getMToolbarName(getView(), MTOOLBARAP), mToolbarAp.createControl());
        getView().setVisible(Boolean.TRUE, toolbarKey);
        // The result is e.g. "btnviewflowchart,btnprecomputator," with a trailing comma after each
        // key.
        getPageCache().put(BTNKEYS, btnkeys.toString());
    }

    /**
     * Builds a toolbar item with a fixed look: full height, white background, dark 16px text and a
     * 28px general-function icon.
     */
    private static MBarItemAp createViewBarItem(String key, String title) {
        MBarItemAp itemAp = new MBarItemAp();
        itemAp.setName(new LocaleString(title));
        itemAp.setId(key);
        itemAp.setKey(key);
        itemAp.setHeight(new LocaleString("100%"));
        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");
        itemAp.setBackColor("#ffffff");
        itemAp.setForeColor("#1D1D1D");
        itemAp.setFontSize(16);
        itemAp.setImageKey(PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        itemAp.setImgHeight("28px");
        itemAp.setImgWidth("28px");
        return itemAp;
    }

    protected void showClearEntryEntity(IDataModel model, String entryName) {
        // Removes every row of the named entry from the model.
        model.deleteEntryData(entryName);
    }

    /**
     * 单据的附加说明（每行avatar、username、feedbackmsg、id、creatorid），没有单据时为null
     */
    protected List<Map<String, Object>> getFeedbackInfo() {
        String businessKey = getPageCache().get("businesskey");
        if (WfUtils.isEmpty(businessKey)) {
            return null;
        }
        // Feedback is looked up by business key, so nothing is returned when no bill is cached.
        return getTaskService().getFeedbacks(businessKey);
    }

    /**
     * 分录的焦点行，没有时为null
     */
    protected DynamicObject getSelectRowData(String entryName) {
        IDataModel model = getModel();
        // Uses the entry's current row index and returns whatever row entity the model gives for
        // it.
        return model.getEntryRowEntity(entryName, model.getEntryCurrentRowIndex(entryName));
    }

    /**
     * 撤回附加说明：查看状态下不能撤回，只能撤回自己的
     */
    protected void deleteFeedbackInfoById(String feedbackId) {
        // Refused while the page is view-only, including after showPageForView.
        if (Boolean.parseBoolean(getPageCache().get("onlyView"))) {
            getView().showTipNotification(ResManager.loadKDString("查看状态下不能撤回附加说明。", "ApprovalPluginNew_28", PROJECT));
            return;
        }
        try {
            // A non-numeric id fails in Long.valueOf and is handled by the same catch as service
            // errors.
            getTaskService().deleteFeedback(Long.valueOf(feedbackId));
            getView().showSuccessNotification(ResManager.loadKDString("撤回成功。", "ApprovalPluginNew_29", PROJECT));
        } catch (Exception e) {
            logger.error("deleteFeedbackInfoById: " + e.getMessage(), e);
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * A null value removes the key instead of storing the text "null"; other values are stored
     * with toString.
     */
    private void putPageCache(String key, Object value) {
        if (null == value) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, value.toString());
        }
    }

    private static boolean isTrue(Object value) {
        // Boolean.parseBoolean ignores case, so "TRUE" and "1" are true while "yes" and "0" are
        // false; a number 1 passes because its string is "1".
        return null != value && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    private static Long toLong(Object value) {
        // Blank values give null; otherwise the text is trimmed and parsed, e.g. " 42 " gives 42
        // and "abc" gives null instead of throwing.
        if (WfUtils.isEmptyString(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
