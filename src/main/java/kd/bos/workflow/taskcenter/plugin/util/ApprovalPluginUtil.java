/*
 * Static helpers for the approval page, which keeps its state in custom parameters (type, msgId,
 * approvalPageId, closePageAfterSubmit) and in the page cache (billPageId, entitynumber,
 * businesskey, processInstanceId, taskExist). Every workflow call goes through the WorkflowService
 * from ServiceFactory, mostly through its task service. getTypeFromParams writes the canonical
 * page type back into the parameters, and that type later picks the branch in showWithdrawFunc.
 * Read-time recording, reminders and withdrawal log service failures and turn them into a logged
 * error, a result message or a page notification rather than letting them escape.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 审批页面工具类
 */
public class ApprovalPluginUtil {

    private static final Log logger = LogFactory.getLog(ApprovalPluginUtil.class);

    private static final String PROJECT = "bos-wf-formplugin";

    /**
     * 页面类型：待办、已办、我的申请、已申请（查看）
     */
    public static final String TYPE_TOHANDLE = "toHandle";

    public static final String TYPE_HANDLED = "handled";

    public static final String TYPE_TOAPPLY = "toApply";

    public static final String TYPE_APPLYED = "applyed";

    /**
     * getTypeFromParams matches against this list regardless of letter case, so that TOHANDLE, for
     * example, becomes toHandle.
     */
    private static final List<String> TYPES = Arrays.asList(TYPE_TOHANDLE, TYPE_HANDLED, TYPE_TOAPPLY, TYPE_APPLYED);

    /**
     * 审批页面自身的pageId，打开时放入自定义参数，提交后按参数关闭页面时用它找到页面
     */
    public static final String APPROVALPAGEID = "approvalPageId";

    /**
     * 自定义参数：提交任务后关闭页面
     */
    public static final String CLOSEPAGEAFTERSUBMIT = "closePageAfterSubmit";

    /**
     * 页面缓存：任务是否存在
     */
    public static final String TASKEXIST = "taskExist";

    /**
     * Holds the id of the message the page was opened from. callRecordReadTime parses it as a
     * Long.
     */
    private static final String MSGID = "msgId";

    private ApprovalPluginUtil() {
    }

    /**
     * The service is looked up on each call and is not kept in a field.
     */
    private static TaskService getTaskService() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    /**
     * 取页面类型：参数type（没有时取tasktype），大小写不敏感地统一为toHandle、handled、toApply、applyed，
     * 放回参数type中；为空时按待办处理，不认识的类型原样保留
     */
    public static String getTypeFromParams(Map<String, Object> customParams) {
        Object typeObj = customParams.get("type");
        // type takes priority. tasktype is read only when type is empty.
        if (WfUtils.isEmptyString(typeObj)) {
            typeObj = customParams.get("tasktype");
        }
        // The value is trimmed before matching, so " Handled " resolves to handled. An unmatched
        // value such as draft is kept in its trimmed form.
        String type = WfUtils.isEmptyString(typeObj) ? TYPE_TOHANDLE : typeObj.toString().trim();
        for (String known : TYPES) {
            if (known.equalsIgnoreCase(type)) {
                type = known;
                break;
            }
        }
        // Because the result is written back, later readers of customParams see the canonical
        // type. This also means the map must accept put.
        customParams.put("type", type);
        return type;
    }

    /**
     * 记录阅读时间：待办任务记录当前用户首次阅读任务的时间；从消息打开（参数msgId）时消息记为已读，
     * 任务不存在时也一样
     */
    public static void callRecordReadTime(TaskHandleContext context, Map<String, Object> customParams) {
        try {
            Long userId = RequestContext.get().getCurrUserId();
            // A read time is recorded only for a task that exists and has no end time, so an ended
            // task is not touched.
            if (context.getTaskExist() && null != context.getTask() && null == context.getTask().getEndTime()) {
                getTaskService().recordReadTime(context.getTaskId(), userId);
            }
            // customParams may be null, in which case only the task step above runs.
            Object msgId = null == customParams ? null : customParams.get(MSGID);
            if (!WfUtils.isEmptyString(msgId)) {
                // msgId must be numeric text. Otherwise Long.valueOf throws and the catch logs it,
                // after the task read time has already been recorded.
                getTaskService().recordMessageReadTime(Long.valueOf(msgId.toString()), userId);
            }
        } catch (Exception e) {
            // 记录阅读时间失败不影响页面
            logger.error("callRecordReadTime: " + e.getMessage(), e);
        }
    }

    /**
     * 任务节点指定了本端（PC或移动端）的处理页面（节点设置pcApprovalPage、mobileApprovalPage），且不是当前页面时，
     * 带着当前页面的参数在当前位置打开该页面，返回true；否则返回false
     */
    public static boolean jumpToRightPageForApproval(TaskInfo task, Boolean isPCShow, IFormView view) {
        if (null == task) {
            return false;
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // The node is found from the task's process definition id and its task definition key.
        FlowElement element = wfService.getRepositoryService().getFlowElement(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
        if (null == element) {
            return false;
        }
        // A null isPCShow counts as mobile, because only Boolean.TRUE selects pcApprovalPage.
        Object page = element.getProperty(Boolean.TRUE.equals(isPCShow) ? "pcApprovalPage" : "mobileApprovalPage");
        String formId = view.getFormShowParameter().getFormId();
        // Returning false when the node names the current form keeps the page from opening itself
        // again.
        if (WfUtils.isEmptyString(page) || page.toString().equals(formId)) {
            return false;
        }
        logger.info("jumpToRightPageForApproval: " + formId + " -> " + page);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(page.toString());
        parameter.setCaption(view.getFormShowParameter().getCaption());
        // The new page receives a copy of the current parameters, such as type and businesskey, in
        // a new LinkedHashMap that is not shared with the current view.
        parameter.setCustomParams(new LinkedHashMap<>(view.getFormShowParameter().getCustomParams()));
        // InCurrentForm replaces the current page where it stands, so a true result tells the
        // caller the page has been swapped out.
        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        view.showForm(parameter);
        return true;
    }

    /**
     * 打开移动端表单：打开方式、表单、参数、标题；callBackId不为空时，关闭后由pluginName插件的closedCallBack以该id接收
     */
    public static void showMobileFormByClickEvent(ShowType showType, String formId, Map<String, Object> customParam, String caption,
                                                  String pluginName, String callBackId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        // When customParam is null, the parameter keeps its own default map.
        if (null != customParam) {
            parameter.setCustomParams(customParam);
        }
        // Without a callBackId no close callback is set, so the opening plugin is not notified
        // when the form closes.
        if (WfUtils.isNotEmpty(callBackId)) {
            parameter.setCloseCallBack(new CloseCallBack(pluginName, callBackId));
        }
        logger.info("showMobileFormByClickEvent: " + formId + ", callBackId: " + callBackId);
        view.showForm(parameter);
    }

    /**
     * 催办：query只查询可催办的人（每人一行，以用户id为key），其他类型同时发出催办；
     * 另有message（不能催办的原因，可以时为空）、allUserIdList、allUserName、procInstId、validUserName、displayTask
     */
    public static Map<String, Object> showTaskReminderResult(Long procInstId, ILocaleString message, String opType) {
        Map<String, Object> result;
        try {
            result = getTaskService().taskReminders(procInstId, message, opType);
        } catch (Exception e) {
            logger.error("showTaskReminderResult: " + e.getMessage(), e);
            // On failure the map holds only message, so callers read the same key in both cases.
            // With no exception text, the message is the localized failure text built with the
            // word query, whatever opType was.
            result = new LinkedHashMap<>();
            result.put("message", WfUtils.isEmptyString(e.getMessage())
                ? String.format(ResManager.loadKDString("%s失败。", "ApprovalPluginUtil_1", PROJECT), "query") : e.getMessage());
        }
        return result;
    }

    /**
     * 必录校验：同意（或协办回复，decision为空）前，可编辑的单据页面上必录的表头字段（字段标记mustInput）须有值；
     * 驳回、终止不校验
     */
    public static boolean isRequiredValidatorSuccess(IFormView view, String decision) {
        if (WfUtils.isNotEmpty(decision)) {
            // The third part of decision, split on _and_, is the audit type. For example,
            // x_and_y_and_approve is checked, while x_and_y_and_reject returns true, and so does a
            // decision with fewer than three parts.
            String[] slots = decision.split("_and_");
            String auditType = slots.length > 2 ? slots[2] : null;
            if (!"approve".equals(auditType)) {
                return true;
            }
        }
        // The bill form is found in the session through the page id cached under billPageId. With
        // no open bill page, or a view-only one, the user has nothing to fill in, so the check
        // passes.
        IFormView billView = SessionManager.getCurrent().getView(view.getPageCache().get("billPageId"));
        if (null == billView || OperationStatus.VIEW == billView.getFormShowParameter().getStatus()) {
            return true;
        }
        String entityNumber = view.getPageCache().get("entitynumber");
        MainEntityType entityType;
        try {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            // 单据没有元数据时不校验
            return true;
        }
        // 页面上没有录入的值，取单据已保存的值
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(view.getPageCache().get("businesskey"), entityNumber);
        List<String> emptyFields = new ArrayList<>();
        // Only header fields whose mustInput property reads as true are checked. Fields whose
        // parent is an entry type are skipped.
        for (IDataEntityProperty field : entityType.getAllFields().values()) {
            Object mustInput = field.getCustomProperties().get("mustInput");
            if (field.getParent() instanceof EntryType || null == mustInput || !Boolean.parseBoolean(mustInput.toString())) {
                continue;
            }
            // The value on the bill page comes first, and only an empty one falls back to the
            // saved bill. A field that is cleared on the page but still saved therefore passes.
            Object value = getBillPageValue(billView, field.getName());
            if (WfUtils.isEmpty(value) && null != bill) {
                value = bill.get(field.getName());
            }
            if (WfUtils.isEmpty(value)) {
                // The message shows the field's display name when it is a field handle that has
                // one, and its property name otherwise.
                ILocaleString displayName = field instanceof IFieldHandle ? ((IFieldHandle)field).getDisplayName() : null;
                emptyFields.add(WfUtils.isEmpty(displayName) ? field.getName() : displayName.getLocaleValue());
            }
        }
        // All missing fields are reported in one tip, joined by commas, in the order getAllFields
        // yields them.
        if (!emptyFields.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("请填写必录项：%s", "ApprovalPluginUtil_2", PROJECT),
                String.join(",", emptyFields)));
            return false;
        }
        return true;
    }

    /**
     * Any exception from the bill page model counts as no value, so the caller then falls back to
     * the saved bill.
     */
    private static Object getBillPageValue(IFormView billView, String key) {
        try {
            return billView.getModel().getValue(key);
        } catch (Exception e) {
            // 单据页面上没有该字段
            return null;
        }
    }

    /**
     * 应用类型（如dingding、yunzhijia），为空时返回null
     */
    public static String getApptype(Object apptypeObj) {
        // Trims the value, so " dingding " becomes dingding. An empty value gives null.
        return WfUtils.isEmptyString(apptypeObj) ? null : apptypeObj.toString().trim();
    }

    /**
     * 操作成功的提示，如“终止成功。”，detail不为空时接在后面
     */
    public static String getSuccessTips(String operationName, String detail) {
        String tips = String.format(ResManager.loadKDString("%s成功。", "ApprovalPluginUtil_3", PROJECT), operationName);
        // detail is appended directly after the full stop, with no separator added.
        return WfUtils.isEmpty(detail) ? tips : tips + detail;
    }

    /**
     * 提交任务后按参数关闭页面：移动端（isPCShow为false）参数closePageAfterSubmit为true时关闭审批页面，返回true；
     * PC端由其页签处理，返回false
     */
    public static boolean executeClosePageAfterSubmitTask(boolean isPCShow, Map<String, Object> customParams) {
        // PC pages and missing parameters return false here, which leaves the close to the PC page
        // handling.
        if (isPCShow || null == customParams) {
            return false;
        }
        Object closePage = customParams.get(CLOSEPAGEAFTERSUBMIT);
        // Only the text true counts, in any letter case. TRUE closes the page, while yes does not.
        if (null == closePage || !Boolean.parseBoolean(closePage.toString())) {
            return false;
        }
        Object pageId = customParams.get(APPROVALPAGEID);
        // The page is looked up in the current session by the id stored under approvalPageId, so
        // it need not be the calling view. A missing id, or a page the session no longer holds,
        // returns false.
        IFormView view = SessionManager.getCurrent().getView(null == pageId ? null : pageId.toString());
        if (null == view) {
            return false;
        }
        view.close();
        return true;
    }

    /**
     * 处理完成后的页面：从其他页面（如任务列表）打开的审批页面关闭，回到原页面；任务不存在的页面也关闭；
     * 单独打开的页面（如从消息打开）没有可回的页面，按当前参数重新加载（页面缓存保留）
     */
    public static void showAfterClosePage(IFormView view) {
        // Any cached value other than the text false, including no value at all, counts as the
        // task existing.
        boolean taskExist = !Boolean.FALSE.toString().equals(view.getPageCache().get(TASKEXIST));
        // A page opened from another page has a parent view to fall back to, so it closes. A page
        // whose task is gone closes too.
        if (null != view.getParentView() || !taskExist) {
            view.close();
            return;
        }
        // Without the plugin proxy the page cannot be reloaded, so it is closed instead.
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (null == proxy) {
            view.close();
            return;
        }
        logger.info("showAfterClosePage: reload " + view.getPageId() + " with " + view.getFormShowParameter().getCustomParams());
        // Reloading reruns afterCreateNewData on each plugin with the same model and parameters.
        // The loop iterates over a copy of the plugin list, so a plugin that changes the list
        // during the event cannot upset the iteration.
        for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugIns())) {
            plugin.afterCreateNewData(new EventObject(view.getModel()));
        }
    }

    /**
     * 撤回：已处理的任务撤回该任务；我的申请撤回整个流程（页面缓存中的流程实例，没有时取executionId所指任务的流程实例）。
     * 成功时返回成功提示，失败时页面提示原因并返回null
     */
    public static String showWithdrawFunc(String type, Long taskId, Long executionId, IFormView view) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        try {
            // On a handled page only this task is withdrawn, and the service's text is returned as
            // the success tip.
            if (TYPE_HANDLED.equals(type)) {
                return wfService.getTaskService().withdrawTask(taskId);
            } else if (TYPE_TOAPPLY.equals(type)) {
                // The cached process instance id comes first. Otherwise executionId is looked up
                // as a task and that task's process instance is used. If no task has that id, the
                // id itself is taken as the process instance.
                String processInstanceId = view.getPageCache().get("processInstanceId");
                Long procInstId = null;
                if (WfUtils.isNotEmpty(processInstanceId)) {
                    procInstId = Long.valueOf(processInstanceId);
                } else if (null != executionId) {
                    TaskInfo task = wfService.getTaskService().getTaskInfo(executionId);
                    procInstId = null == task ? executionId : task.getProcessInstanceId();
                }
                return wfService.getRuntimeService().withdrawProcessInstance(procInstId);
            }
            // Other page types, such as toHandle and applyed, end up at this notice.
            view.showTipNotification(ResManager.loadKDString("当前任务不能撤回。", "ApprovalPluginUtil_4", PROJECT));
        } catch (WFBizOperationException e) {
            // Workflow business errors carry an operation result, which is shown as it is.
            view.showOperationResult(e.getOperationResult());
        } catch (Exception e) {
            logger.error("showWithdrawFunc: " + e.getMessage(), e);
            view.showErrorNotification(WfUtils.isEmptyString(e.getMessage())
                ? ResManager.loadKDString("撤回失败。", "ApprovalPluginUtil_5", PROJECT) : e.getMessage());
        }
        // null comes back after every notice, so a non-null result means the withdrawal went
        // through.
        return null;
    }

    /**
     * 选人的过滤条件（转交、传阅、协办）：只能选启用的用户，不能选自己；filters不为空时加在其后
     */
    public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, List<QFilter> filters) {
        // A null list is replaced by a new one. A given list is changed in place and returned, so
        // the caller's own list gains both filters.
        List<QFilter> qFilters = null == filters ? new ArrayList<QFilter>() : filters;
        // Users whose enable value is false, the text false or 0 are excluded, whichever of these
        // forms the value takes.
        qFilters.add(new QFilter("enable", "not in", Arrays.asList(Boolean.FALSE, "false", 0)));
        // The current user cannot pick themselves.
        qFilters.add(new QFilter("id", "<>", RequestContext.get().getCurrUserId()));
        return qFilters;
    }

    /**
     * 逗号分隔的用户id，为空时没有
     */
    public static List<Long> toUserIds(Object userIds) {
        List<Long> ret = new ArrayList<>();
        // Each part is trimmed, so "1, 2" gives [1, 2]. An empty or non-numeric part, as in
        // "1,,2", makes Long.valueOf throw, and nothing here catches it.
        for (String userId : WfUtils.isEmptyString(userIds) ? new String[0] : userIds.toString().split(",")) {
            ret.add(Long.valueOf(userId.trim()));
        }
        return ret;
    }
}
