/*
 * Drives the mobile approval page. On creation it resolves the task from the show parameters and
 * fills the page cache with task state. It then builds a bottom toolbar from that cache, records
 * the keys of the generated buttons, and loads the bill, the approval record and the applier
 * header. Taps arrive in click for plain bar items and in itemClick for dropdown entries; after
 * user and participant checks, these open floating pages such as the opinion page, the user picker
 * or the coordinate page. Each floating page returns through closedCallBack or confirmCallBack,
 * keyed by an action id, where the task is submitted, withdrawn or terminated and the page
 * switches to view mode or runs the shared close helper. Nearly all state shared between these
 * events travels as string entries in the page cache.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.UserEdit;
import kd.bos.lang.Lang;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * 移动端审批页面插件
 */
public class ApprovalPageMobPlugin extends ApprovalPluginNew {

    private static final String APPROVAL_PAGE_MOB_PLUGIN_37 = "ApprovalPageMobPlugin_37";

    private static final String LABELAP_BILLNAME = "labelap_billname";

    private static final String IMAGEAP_TODO = "imageap_todo";

    private static final String IMAGEAP_COMP = "imageap_comp";

    /**
     * Key of the hidden user field whose selection list serves as the user picker for transfer,
     * circulation, coordinate and approve choices.
     */
    protected static final String USERF7CONTROL = "userf7control";

    private static final String MTOOLBARAP = "mtoolbarap";

    /**
     * Constant false, passed to the shared helpers and cached as isPCShow, which marks this page
     * as the mobile variant rather than the PC one.
     */
    private final Boolean ISPCSHOWVALUE = Boolean.FALSE;

    private static final String UNAUDITED = "unaudited";

    private static final String PROCESSING = "processing";

    private static final String NOT_PASS = "not_pass";

    private static final String COMPLETED = "complete";

    /**
     * Page-cache key of the serialized show parameter. Readers parse it as nested maps whose
     * CustomParams entry holds apptype and mobileMobFlag.
     */
    private static final String FORMSHOWPARAMETER = "FormShowParameter";

    private static final String CUSPARAMS = "CustomParams";

    private static final String APPTYPE = "apptype";

    private static final String MSGID = "msgId";

    /**
     * mtoolbarapbuttnos
     */
    private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";

    /**
     * labelap_addfeedback
     */
    private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";

    /**
     * labelap_feedbackcount
     */
    private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";

    /**
     * entryentity
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String IMAGEAP_FEEDBACK = "imageap_feedback";

    private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";

    private static final String FEEDBACKMSG = "feedbackmsg";

    /**
     * 是否展示回复按钮
     */
    private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";

    /**
     * 附加说明附id
     */
    private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";

    /**
     * 附加说明附创建人id
     */
    private static final String FEEDBACK_CREATORID = "creatorid";

    /**
     * 回复撤销按钮
     */
    private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";

    /**
     * 添加附加说明formkey
     */
    private static final String FEEDBACKMOBILE = "wf_feedbackmobile";

    /**
     * 单据审批页面跳转页面
     */
    protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";

    /**
     * 新增加驳回界面
     */
    protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";

    /**
     * 转交按钮
     */
    protected static final String BTNTRANSFER = "btntransfer";

    /**
     * 群组讨论按钮
     */
    private static final String GROUPDISCUSS = "groupdiscuss";

    /**
     * 审核讨论按钮
     */
    private static final String REVIEWDISCUSS = "reviewdiscuss";

    /**
     * 协办（加签）button
     */
    protected static final String BTNCOORDINATE = "btncoordinate";

    /**
     * 协办转交 button
     */
    protected static final String BTNCOORTRANSFER = "btncoortransfer";
    /**
     * This key and the title key below cache the operation type and title of an open user picker.
     * showDealDataFromUserF7 reads both when the picker closes and then removes them.
     */
    protected static final String SHOWPAGETYPE = "showPageType";

    protected static final String SHOWPAGETITLE = "showPageTitle";

    protected static final String SHOWUSERF7PAGE = "showUserF7Page";

    /**
     * Records which page opened the user picker. The detail value makes the picker preselect users
     * taken from the cached dataItems.
     */
    protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";

    protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";

    protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";

    /**
     * 移动端审批按钮
     */
    private static final String MBARITEM_APPROVAL = "mbaritem_approval";

    private static final String MBARITEM_REJECT = "mbaritem_reject";

    private static final String MBARITEM_MORE = "mbaritem_more";

    private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";

    protected static final String BTNCIRCULATION = "btncirculation";

    private static final String BTNWITHDRAW = "btnwithdraw";

    protected static final String BTNREMINDER = "btnreminder";

    /**
     * Page-cache key holding the keys of every dynamically built button and dropdown entry, each
     * followed by a comma. onGetControl and initialize use it to bind controls that exist only in
     * runtime metadata.
     */
    private static final String BTNKEYS = "btnkeys";

    private static final String CUSTOMPARAMS = "customParams";

    /**
     * Action id of the add-feedback page; when that page closes, the feedback entry list is
     * reloaded.
     */
    private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";

    /**
     * Action id shared by the opinion page and the reject dealing page; closedCallBack handles it
     * together with a transfer close.
     */
    protected static final String APPROVALBTN = "approvalBtn";

    protected static final String GETNEXTNODEMAP = "getNextNodeMap";

    protected static final String DECISION = "decision";

    protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";

    /**
     * Action id whose close reopens the dealing page as a reject, using the returned data as its
     * parameters.
     */
    protected static final String FROMREJECTMOBILE = "fromRejectMobile";

    protected static final String NODETEXT = "nodetext";

    protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";

    protected static final String SUCCESSINFO = "successInfo";

    protected static final String SUCCESSDETAILINFO = "successDetailInfo";

    /**
     * Operation string a dealing page returns when closed without submitting. It is also the
     * closeCallBack value that initialize waits for.
     */
    protected static final String OPERATION_CANCEL = "cancel";

    /**
     * Page-cache key under which showApprovalBtn stores the full terminate decision string.
     * showSubmitTerminate reads it back after the opinion page closes.
     */
    private static final String OPERATEFORTERMINATE = "operateforterminate";

    private static final String BACKCOLORFORAPPROVAL = "#4598F0";

    private static final String FORECOLORFORAPPROVAL = "#FFFFFF";

    /**
     * Page-cache key of the comma-joined user ids that passed showValidateCoordinate; they are
     * forwarded to the coordinate dealing page.
     */
    protected static final String USER_IDS = "user_ids";

    private static final String DISCUSS = "discuss";

    /**
     * Delegates pre-open handling to the shared parent logic, passing false to mark this as the
     * mobile page.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.setPreOpenForm(e, Boolean.FALSE);
    }

    /**
     * Builds the whole page once the data model exists. The task is resolved from the custom
     * params. If the task is gone, a read time may still be recorded, a message is shown unless
     * notShowConfirmTips is set, and the method stops. Otherwise the page may redirect elsewhere;
     * if not, it caches the applier, builds the toolbar and status image, loads the bill and
     * record, and fills the header. Any exception goes to the shared initial error handler, so a
     * failure in one step skips every later step.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            getView().setVisible(Boolean.TRUE, "flexpanelap_billinfo");
            // The user picker control stays hidden; showUserF7PageByType only uses it to open its
            // selection list.
            getView().setVisible(Boolean.FALSE, USERF7CONTROL);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Written into the live custom params, so helpers that read them afterwards see a
            // mobile request.
            customParams.put("isPCShow", ISPCSHOWVALUE);
            ApprovalPluginUtil.getTypeFromParams(customParams);
            TaskHandleContext context = this.getTaskInfoByParams(customParams);
            if (!context.getTaskExist()) {
                // Only the plain not-exist reason records the read time here; every other reason
                // skips it.
                if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
                    ApprovalPluginUtil.callRecordReadTime(context, customParams);
                }
                // confirmCallBack sets this flag after a withdraw attempt, so the not-exist
                // message is not shown again on later loads of this page.
                String notShowConfirmTips = this.getPageCache().get("notShowConfirmTips");
                // 任务不存在时的提示
                if (!Boolean.parseBoolean(notShowConfirmTips)) {
                    String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
                    // The callback id callBack_withdraw makes confirmCallBack run
                    // showAfterClosePage once the message is dismissed.
                    this.getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
                }
                return;
            }
            // When the helper reports a redirect to the proper page for this task, nothing else is
            // built here.
            boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), ISPCSHOWVALUE, this.getView());
            if (jumpToRightPageForApproval) {
                return;
            }
            if (context.getForceRejectTask()) {
                this.getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
            }

            // Must run before showInitUserInfo, which builds the bill title from the cached
            // applier name.
            setPageCacheForApplierInfo(context.getTask());
            // Reads tasktype, onlyView, fromHistory and isBillExist from the page cache to choose
            // between the view toolbar and the actionable one.
            showDetailPageByType(context);
            super.loadBillPage(context);
            super.showApprovalRecord(ISPCSHOWVALUE, Boolean.TRUE, super.isHideYzj(), Boolean.TRUE);
            showInitUserInfo(context);
            showStyleForPanel();
            showMobileBillForExtendBtn(context);
            // The read time is recorded last, after the page content is built. It is skipped
            // whenever an earlier step throws.
            ApprovalPluginUtil.callRecordReadTime(context, customParams);
        } catch (Exception e) {
            super.dealWithExceptionForInitial(e);
        }

    }

    /**
     * Caches the starter id as a decimal string and the localized starter name; showInitUserInfo
     * builds the bill title from that name.
     */
    private void setPageCacheForApplierInfo(TaskInfo task) {
        this.getPageCache().put("bizApplier", String.valueOf(task.getStarterId()));
        this.getPageCache().put("bizApplierName", task.getStartName().getLocaleValue());
    }

    /**
     * Rounds the style panels by overriding their rd metadata with a four-corner radius. The left
     * panel rounds its right-hand corners and the right panel its left-hand ones, by 10px each.
     */
    private void showStyleForPanel() {
        Map<String, Object> prop_left = new HashMap<>(1);
        prop_left.put("rd", "0 10px 10px 0");
        getView().updateControlMetadata("flexpanelap_style_left", prop_left);

        Map<String, Object> prop_right = new HashMap<>(1);
        prop_right.put("rd", "10px 0 0 10px");
        getView().updateControlMetadata("flexpanelap_style_right", prop_right);
    }

    /**
     * Runs on each request to the page. It re-attaches click and item-click listeners to the
     * cached dynamic button keys only when the cached closeCallBack equals cancel, btnkeys is
     * present and isInitial is not yet set; the isInitial flag makes this happen once. It then
     * refreshes the cached label settings on every call.
     */
    @Override
    public void initialize() {
        getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());
        String closeCallBackCache = getPageCache().get("closeCallBack");
        String btnkeys = getPageCache().get(BTNKEYS);
        if (WfUtils.isEmpty(this.getPageCache().get("isInitial")) && WfUtils.isNotEmpty(closeCallBackCache)
            && OPERATION_CANCEL.equals(closeCallBackCache) && WfUtils.isNotEmpty(btnkeys)) {
            // Both listener kinds are needed: bar items without a dropdown raise click, while
            // dropdown entries raise itemClick.
            addClickListeners(btnkeys.split(","));
            addItemClickListeners(btnkeys.split(","));
            this.getPageCache().put("isInitial", "true");
        }
        initializeApprovalSetting();
    }

    /**
     * 初始化配置参数
     */
    private void initializeApprovalSetting() {
        Map<String, String> map = super.getApprovalDefaultSetting();
        map.put("mbaritem_morename", ResManager.loadKDString("更多", "ApprovalPageMobPlugin_9", "bos-wf-formplugin"));
        map.put("mbaritem_rejectname", ResManager.loadKDString("退回", "ApprovalPageMobPlugin_8", "bos-wf-formplugin"));
        super.setPageCacheForApprovalSetting(map);
    }

    /**
     * Chooses between the read-only toolbar and the actionable one. The view toolbar is used when
     * onlyView is set, when the type is applyed, when a history entry is opened as toHandle, or
     * when isBillExist is not true (an absent entry counts as false). Otherwise the task type may
     * be rewritten and audit data cached before addDynamicButtons builds the full toolbar.
     */
    private void showDetailPageByType(TaskHandleContext context) {
        String type = this.getPageCache().get("tasktype");
        // The status image is only chosen and cached here; showInitUserInfo applies it later.
        setPageCacheForImageByType(type);
        // 类型为已处理（历史审批）、或者不存在单据 查看
        Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
        boolean fromHistory = Boolean.parseBoolean(getPageCache().get("fromHistory"));
        if (onlyView || "applyed".equals(type) || (fromHistory && "toHandle".equals(type))
            || !Boolean.parseBoolean(getPageCache().get("isBillExist"))) {
            logger.info("是查看状态");

            getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
            getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);

            addDynamicButtonsInView(type, context);
        } else {
            // 如果是钉钉单实体待办页面，且任务非审批节点，按我的申请处理
            if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
                // Reached for a to-do whose current element is not an audit task and whose source
                // check passes. It is then treated as the user's own application, and the
                // rewritten type is cached for later readers.
                type = "toApply";
                getPageCache().put("tasktype", type);
            }

            getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
            getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
            // Audit data is cached only for entries not opened from history.
            if (!fromHistory) {
                super.setPageCacheForAudit(context);
            }

            addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
        }
    }

    /**
     * Builds the read-only toolbar. It holds discussion only in onlyView mode, a withdraw button
     * under the coordinate conditions below, View flow always, and pre-computation when allowed.
     * The items go into a fresh toolbar definition that replaces the resolved toolbar control's
     * metadata. The keys are cached under btnkeys so onGetControl can bind them.
     */
    private void addDynamicButtonsInView(String type, TaskHandleContext context) {
        String backColor = "#ffffff";
        String foreColor = "#1D1D1D";

        MToolbarAp mToolbarAp = new MToolbarAp();
        mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
        MBarItemAp itemAp = null;

        StringBuilder btnkeys = new StringBuilder();
        Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
        if (onlyView) {
            addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, mToolbarAp);
        }

        boolean participant =
            CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate");
        // An onlyView custom parameter marks the task as a circulation task (isCirculateTask),
        // which never gets a withdraw button here.
        Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
        boolean isCirculateTask = null != isCirculateTaskStr && Boolean.parseBoolean(isCirculateTaskStr.toString());
        // 协办人已处理时显示撤回按钮
        if (!isCirculateTask && (context.getTaskCoordinate() && participant || !context.getPcShow() && "handled".equals(context.getType()))
            && CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {

            // Reached only when all of these hold: the task is not a circulation task, the user
            // has a coordinate comment, and either (coordinate task and user is a participant) or
            // (mobile page and handled type). This grouping follows because && binds tighter than
            // ||.
            itemAp = setMBarItem(this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor,
                PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
            mToolbarAp.getItems().add(itemAp);
            btnkeys.append(BTNWITHDRAW).append(',');
        }
        // 查看流程
        itemAp = setMBarItem(this.getPageCache().get("btnviewflowchartname"), "btnviewflowchart", backColor, foreColor,
            PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
        mToolbarAp.getItems().add(itemAp);
        btnkeys.append("btnviewflowchart").append(',');

        // 判断显示预计算
        if (canShowPreComputerBtn()) {
            itemAp = setMBarItem(this.getPageCache().get("btnprecomputator"), "btnprecomputator", backColor, foreColor,
                PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
            mToolbarAp.getItems().add(itemAp);
            btnkeys.append("btnprecomputator").append(',');
        }

        mToolbarAp.setItemStyle(3);
        // The parent resolves the toolbar control name from the base key. The new definition
        // replaces that control's metadata wholesale, so every item has to be rebuilt in one pass.
        String mToolbarName = super.getMToolbarName(this.getView(), MTOOLBARAP);
        this.getView().updateControlMetadata(mToolbarName, mToolbarAp.createControl());
        // Overwrites any earlier key list; a button whose key is not appended here cannot be bound
        // by onGetControl.
        this.getPageCache().put(BTNKEYS, btnkeys.toString());
    }

    /**
     * Builds the actionable toolbar by task type. A to-do or empty type gets decision and
     * discussion buttons (or a single coordinate button), plus More. A handled task gets withdraw
     * while its process runs and is assigned, plus a short More. toApply gets withdraw and
     * reminder while the process instance is found, plus a short More. Any other type yields an
     * empty toolbar. The coordinate flag is cached so closedCallBack can tell coordinate tasks
     * apart later.
     */
    private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
        getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
        String backColor = "#ffffff";
        String foreColor = "#1D1D1D";

        MToolbarAp mToolbarAp = new MToolbarAp();
        mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
        MBarItemAp itemAp = null;

        StringBuilder btnkeys = new StringBuilder();
        if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
            /**
             * 增加审核讨论、群组讨论
             */
            if (isTaskCoordinate) {
                addDynamicButtonsForCoordinate(btnkeys, backColor, foreColor, mToolbarAp);
            } else {
                addDynamicButtonsForDecision(btnkeys, backColor, foreColor, mToolbarAp);
                addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, mToolbarAp);
            }
            // 更多
            addDynamicButtonsForMore(btnkeys, backColor, foreColor, mToolbarAp, isTaskCoordinate);
        }
        /**
         * 已处理任务 只显示撤销和更多 更多中只有查看流程和预计算
         */
        else if ("handled".equals(type)) {
            // Withdraw for a handled task needs two things: the historic process instance has no
            // end time, and the cached assigneeid parses to a positive number. An ended process,
            // an empty assigneeid or an assigneeid of 0 each hide it. A missing process instance
            // id or a missing historic record leaves the first check passing.
            Boolean isShowWithdraw = Boolean.TRUE;
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                HistoricProcessInstanceEntity entity = getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
                if (null != entity) {
                    if (null != entity.getEndTime()) {
                        isShowWithdraw = Boolean.FALSE;
                    }
                }
            }
            if (isShowWithdraw) {
                String assigneeId = this.getPageCache().get("assigneeid");
                if (WfUtils.isNotEmpty(assigneeId)) {
                    isShowWithdraw = Long.parseLong(assigneeId) > 0;
                } else {
                    isShowWithdraw = Boolean.FALSE;
                }
            }
            if (isShowWithdraw) {
                itemAp = setMBarItem(this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor,
                    PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
                mToolbarAp.getItems().add(itemAp);
                btnkeys.append(BTNWITHDRAW).append(',');
            }

            // 更多
            addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, mToolbarAp);
        }
        // 我的申请
        else if ("toApply".equals(type)) {
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                // A runtime process instance is looked up by the cached id; if none is found,
                // neither withdraw nor reminder is offered.
                ExecutionEntity entity = getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
                if (entity != null) {
                    // Uses the same withdraw key as for handled tasks, but takes its label from
                    // btnwithdrawprocessname.
                    itemAp = setMBarItem(this.getPageCache().get("btnwithdrawprocessname"), BTNWITHDRAW, backColor, foreColor,
                        PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
                    mToolbarAp.getItems().add(itemAp);
                    btnkeys.append(BTNWITHDRAW).append(',');

                    itemAp = setMBarItem(this.getPageCache().get("btnremindername"), BTNREMINDER, backColor, foreColor,
                        PictureResourceEnum.MOBILE_APPROVAL_REMIND.getValue());
                    mToolbarAp.getItems().add(itemAp);
                    btnkeys.append(BTNREMINDER).append(',');
                }
            }

            // 更多
            addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, mToolbarAp);
        }
        mToolbarAp.setItemStyle(3);
        String mToolbarName = super.getMToolbarName(this.getView(), MTOOLBARAP);
        this.getView().updateControlMetadata(mToolbarName, mToolbarAp.createControl());
        this.getPageCache().put(BTNKEYS, btnkeys.toString());
    }

    /**
     * Picks the status badge, caching the control key under imageName and the picture under that
     * key. To-do or empty type gets the unaudited badge; toApply and a running handled process get
     * processing. An ended handled process gets complete when it has no delete reason, or not-pass
     * when the reason contains terminate end event. An ended process also caches isShowMToolbar
     * and isShowWithdraw as false. Any other end reason, or a missing history record, caches no
     * image.
     */
    private void setPageCacheForImageByType(String type) {
        // 根据不同的单据状态显示不同图标，流程结束后不显示按钮
        String imageName = null, imageValue = null;
        Boolean isShowMToolbar = Boolean.TRUE;
        Boolean isShowWithdraw = Boolean.TRUE;
        String imageType = null;
        // The language code selects the localized picture in getPictureResource.
        String lang = RequestContext.get().getLang().toString();
        // type为待办或为空
        if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
            imageName = IMAGEAP_TODO;
            imageType = UNAUDITED;
            imageValue = getPictureResource(imageType, lang);
        }
        // 已处理
        else if ("handled".equals(type)) {
            String processInstanceId = this.getPageCache().get("processInstanceId");
            if (WfUtils.isNotEmpty(processInstanceId)) {
                HistoricProcessInstanceEntity entity = getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
                if (null != entity) {
                    Date endTime = entity.getEndTime();
                    // 审批中
                    if (null == endTime) {
                        imageName = IMAGEAP_TODO;
                        imageType = PROCESSING;
                        imageValue = getPictureResource(imageType, lang);
                    }
                    // 审批完、终止
                    else {
                        isShowWithdraw = Boolean.FALSE;
                        isShowMToolbar = Boolean.FALSE;
                        String reason = entity.getDeleteReason();
                        if (WfUtils.isEmpty(reason)) {
                            imageName = IMAGEAP_COMP;
                            imageType = COMPLETED;
                            imageValue = getPictureResource(imageType, lang);
                        } else {
                            // 终止
                            if (reason.contains("terminate end event")) {
                                imageName = IMAGEAP_COMP;
                                imageType = NOT_PASS;
                                imageValue = getPictureResource(imageType, lang);
                            }
                        }
                    }
                }
            }
        }
        // 我的申请
        else if ("toApply".equals(type)) {
            imageName = IMAGEAP_TODO;
            imageType = PROCESSING;
            imageValue = getPictureResource(imageType, lang);
        }
        if (WfUtils.isNotEmpty(imageName)) {
            getPageCache().put("imageName", imageName);
            getPageCache().put(imageName, imageValue);
        }
        getPageCache().put("isShowMToolbar", isShowMToolbar.toString());
        getPageCache().put("isShowWithdraw", isShowWithdraw.toString());
    }

    /**
     * Maps a status type and a language code to a picture value. The code is compared with the
     * string forms of the simplified and traditional Chinese locales (zh_CN and zh_TW); any other
     * language uses the English-style set. An unknown type keeps the default, the English
     * unaudited picture. For example, type foo with zh_CN returns MOBILE_APPROVAL_UNAUDITED_EN.
     */
    private String getPictureResource(String imageType, String lang) {
        String ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
            switch (imageType) {
                case UNAUDITED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_CN.getValue();
                    break;
                case PROCESSING:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_CN.getValue();
                    break;
                case NOT_PASS:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_CN.getValue();
                    break;
                case COMPLETED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_CN.getValue();
                    break;
                default:
                    break;
            }
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(lang)) {
            switch (imageType) {
                case UNAUDITED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_TW.getValue();
                    break;
                case PROCESSING:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_TW.getValue();
                    break;
                case NOT_PASS:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_TW.getValue();
                    break;
                case COMPLETED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_TW.getValue();
                    break;
                default:
                    break;
            }
        } else {
            switch (imageType) {
                case UNAUDITED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
                    break;
                case PROCESSING:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_US.getValue();
                    break;
                case NOT_PASS:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_US.getValue();
                    break;
                case COMPLETED:
                    ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_US.getValue();
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Adds the discussion bar item only when the platform switch read first is on and neither
     * parent hide check applies. When the task flag read below is true, the item becomes a discuss
     * parent with group and review entries. Otherwise the bar item itself is keyed as group
     * discussion, so a tap goes straight to click. A key is appended for every created item so
     * onGetControl can bind it.
     */
    private void addDynamicButtonsForDiscuss(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp) {
        if (!WfConfigurationUtil.isYunzhijiaEnable()) {
            return;
        }

        if (super.isHideYzj() || super.isHideDiscuess()) {
            return;
        }

        String imageUrl = PictureResourceEnum.MOBILE_DISCUSS_BAR.getValue();
        Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
        MBarItemAp itemApDiscuss = null;
        if (isYunzhijiaTask) {
            itemApDiscuss = setMBarItem(this.getPageCache().get("discussname"), DISCUSS, backColor, foreColor, imageUrl);
            btnkeys.append(DISCUSS).append(',');

            DropdownItem dropdownItemForGroup = setDropdownItem(GROUPDISCUSS, this.getPageCache().get("groupdiscussname"), null);
            itemApDiscuss.getDropdownItems().add(dropdownItemForGroup);
            btnkeys.append(GROUPDISCUSS).append(',');

            DropdownItem dropdownItemForReview = setDropdownItem(REVIEWDISCUSS, this.getPageCache().get("reviewdiscussname"), null);
            itemApDiscuss.getDropdownItems().add(dropdownItemForReview);
            btnkeys.append(REVIEWDISCUSS).append(',');
        } else {
            // 不是云之家单据，只能设置为群组讨论
            itemApDiscuss = setMBarItem(this.getPageCache().get("discussname"), GROUPDISCUSS, backColor, foreColor, imageUrl);
            btnkeys.append(GROUPDISCUSS).append(',');
        }
        mToolbarAp.getItems().add(itemApDiscuss);
    }

    /**
     * Coordinate tasks get one icon-less bar item in place of the decision buttons; tapping it
     * reaches click, which opens showCoordinateFunc.
     */
    private void addDynamicButtonsForCoordinate(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp) {
        MBarItemAp itemApApproval = setMBarItem(this.getPageCache().get("mbaritem_coordinatename"), MBARITEM_COORDINATE, backColor, foreColor, null);
        btnkeys.append(MBARITEM_COORDINATE).append(',');
        mToolbarAp.getItems().add(itemApApproval);
    }

    /**
     * Turns the cached decision list into approve and reject bar items. Each decision value is
     * name, number and type joined by _and_, with the text null standing for a missing part;
     * Agree_and_ty01_and_approve gives name Agree, number ty01, type approve. If decisionIsMore
     * marks a side as multiple, a fixed parent item is created and each decision on that side
     * becomes a dropdown entry. Otherwise each decision becomes a bar item keyed by its number,
     * and a later one replaces an earlier one. Reject, terminate and forceReject all go to the
     * reject side.
     */
    private void addDynamicButtonsForDecision(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp) {
        // 同意
        String imageUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE.getValue();
        // 不同意
        String rejectUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE_NOT.getValue();
        Map<String, Object> decisionsInfoMap = (Map<String, Object>)SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
        List<Map<String, Object>> decisionList = (List<Map<String, Object>>)decisionsInfoMap.get("decisionList");
        // An empty decision list adds no decision buttons at all.
        if (0 != decisionList.size()) {
            MBarItemAp itemApApproval = null;
            MBarItemAp itemApReject = null;
            Map<String, Boolean> decisionIsMore = (Map<String, Boolean>)decisionsInfoMap.get("decisionIsMore");
            Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
            Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");
            if (decisionApprovalMore) {
                itemApApproval = setMBarItem(this.getPageCache().get("mbaritem_approvalname"), MBARITEM_APPROVAL, backColor, foreColor, imageUrl);
                btnkeys.append(MBARITEM_APPROVAL).append(',');
            }

            if (decisionNotApprovalMore) {
                itemApReject = setMBarItem(this.getPageCache().get("mbaritem_rejectname"), MBARITEM_REJECT, backColor, foreColor, rejectUrl);
                btnkeys.append(MBARITEM_REJECT).append(',');
            }
            for (Map<String, Object> decisionItem : decisionList) {
                String decision = (String)decisionItem.get("approvaldecisionvalue");
                String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
                String auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
                String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];

                if ("approve".equals(auditType)) {
                    // 多个同意意见以下拉框显示
                    if (decisionApprovalMore && null != itemApApproval) {
                        DropdownItem dropdownItem = setDropdownItem(auditNumber, auditName, null);
                        itemApApproval.getDropdownItems().add(dropdownItem);
                    } else {
                        itemApApproval = setMBarItem(auditName, auditNumber, backColor, foreColor, imageUrl);
                    }
                } else if ("reject".equals(auditType) || "terminate".equals(auditType) || "forceReject".equals(auditType)) {
                    if (decisionNotApprovalMore && null != itemApReject) {
                        DropdownItem dropdownItem = setDropdownItem(auditNumber, auditName, null);
                        itemApReject.getDropdownItems().add(dropdownItem);
                    } else {
                        itemApReject = setMBarItem(auditName, auditNumber, backColor, foreColor, rejectUrl);
                    }
                }

                // 增加按钮标识key
                if (auditNumber != null) {
                    // The key list stores the number in lower case. itemClick lower-cases entry
                    // keys, and its default branch passes that lower-cased key on to
                    // showApprovalBtn.
                    btnkeys.append(auditNumber.toLowerCase()).append(',');
                }

            }
            if (null != itemApApproval) {
                mToolbarAp.getItems().add(itemApApproval);
            }
            if (null != itemApReject) {
                mToolbarAp.getItems().add(itemApReject);
            }
        }
    }

    /**
     * Builds the More bar item, whose dropdown holds the secondary actions, and caches their count
     * as moreBtnNo. Extend buttons appear only for audit task elements. Transfer, coordinate and
     * add-sign are blocked when manualSuspend is cached true. Coordinate tasks get coordinate
     * transfer instead of coordinate, and no transfer or add-sign. View flow is always added, so
     * the count is at least 1: transfer alone plus View flow gives 2.
     */
    private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp, Boolean isTaskCoordinate) {
        MBarItemAp itemApMore =
                setMBarItem(this.getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
                        PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
        // 统计更多中显示的按钮个数
        Integer moreBtnNo = 0;
        Boolean manualSuspend = Boolean.parseBoolean(this.getPageCache().get("manualSuspend"));

        // 扩展按钮
        if (AuditTask.class.isInstance(getAuditTaskElements())) {
            Integer extendBtnsCount = addDynamicButtonsForMoreExtendBtns(btnkeys, itemApMore);
            moreBtnNo += extendBtnsCount;
        }

        // 转交
        if (!isTaskCoordinate) {
            Boolean btntransferVisible = Boolean.parseBoolean(this.getPageCache().get("btntransfer"));
            if (btntransferVisible && !manualSuspend) {
                addDynamicButtonsForDropdownItem(BTNTRANSFER, this.getPageCache().get("btntransfername"),
                    PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
                moreBtnNo++;
            }
        }
        // 抄送按钮
        if (Boolean.parseBoolean(this.getPageCache().get("btncirculation"))) {
            addDynamicButtonsForDropdownItem(BTNCIRCULATION, this.getPageCache().get("btncirculationname"),
                PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }
        // 协办按钮，被协办人显示协办转交
        if (Boolean.parseBoolean(this.getPageCache().get("btncoordinate")) && !isTaskCoordinate && !manualSuspend) {
            // Coordinate and coordinate transfer exclude each other: the first needs the
            // btncoordinate flag on a normal task, the second needs isAllowTransfer on a
            // coordinate task.
            addDynamicButtonsForDropdownItem(BTNCOORDINATE, this.getPageCache().get("btncoordinatename"),
                PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        } else if (Boolean.parseBoolean(this.getPageCache().get("isAllowTransfer")) && isTaskCoordinate && !manualSuspend) {
            addDynamicButtonsForDropdownItem(BTNCOORTRANSFER, this.getPageCache().get("btncoordinatetransfername"),
                PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }

        Boolean isAllowAddSign = Boolean.parseBoolean(this.getPageCache().get("allowaddsign"));

        if (isAllowAddSign && !isTaskCoordinate && !manualSuspend) {
            addDynamicButtonsForDropdownItem("btnaddsign", this.getPageCache().get("btnaddsignname"),
                PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }

        // 查看流程
        addDynamicButtonsForDropdownItem("btnviewflowchart", this.getPageCache().get("btnviewflowchartname"),
            PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
        moreBtnNo++;

        // 判断显示预计算

        if (canShowPreComputerBtn()) {
            addDynamicButtonsForDropdownItem("btnprecomputator", this.getPageCache().get("btnprecomputator"),
                PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }

        this.getPageCache().put("moreBtnNo", moreBtnNo.toString());

        // The More key itself is appended after the keys of its entries.
        btnkeys.append(MBARITEM_MORE).append(',');
        mToolbarAp.getItems().add(itemApMore);
    }

    /**
     * Adds the process-defined extend buttons as More entries and returns how many were added. It
     * returns 0 without adding when the cached realFormKey ends with &mfm. It also returns 0 when
     * bill summaries may not show extend buttons and the form key ends with $ or contains
     * billSummary. Finally it returns 0 when showExtbtns is cached as anything but true; an absent
     * entry allows them. Buttons whose display type is pc are skipped, and a button without an
     * image falls back to the general function icon.
     */
    private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys, MBarItemAp itemApMore) {
        Integer extendBtnsCount = 0;

        String formkey = getPageCache().get("realFormKey");

        if (formkey != null && formkey.endsWith("&mfm")) {
            return extendBtnsCount;
        }

        // 单据摘要不支持扩展按钮时不显示
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns() && WfUtils.isNotEmpty(formkey)
            && (formkey.endsWith("$") || formkey.contains("billSummary"))) {
            return extendBtnsCount;
        }

        String isShowExtendBtns = getPageCache().get("showExtbtns");
        if (null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)) {
            return extendBtnsCount;
        }

        List<ExtendBtn> extendBtns = super.getExtendBtns();
        if (null != extendBtns && 0 != extendBtns.size()) {
            String btnImgUrl = null;
            for (ExtendBtn extendBtn : extendBtns) {
                // 排除pc
                if (!"pc".equals(extendBtn.getDisplayType())) {
                    btnImgUrl = extendBtn.getBtnImgUrl();
                    addDynamicButtonsForDropdownItem(extendBtn.getOperationNumber(), extendBtn.getBtnName(),
                        WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
                    extendBtnsCount++;
                }
            }
        }

        return extendBtnsCount;
    }

    /**
     * Shared helper for More entries. It creates the dropdown entry, registers its key in btnkeys
     * so onGetControl can bind it, and appends the entry to the given parent item.
     */
    private void addDynamicButtonsForDropdownItem(String key, String title, String imageKeyUrl, StringBuilder btnkeys, MBarItemAp itemApMore) {
        DropdownItem dropdownItem = setDropdownItem(key, title, imageKeyUrl);
        btnkeys.append(key).append(',');
        itemApMore.getDropdownItems().add(dropdownItem);
    }

    private DropdownItem setDropdownItem(String key, String title, String imageKeyUrl) {
        DropdownItem item = new DropdownItem();
        item.setKey(key);
        item.setTitle(new LocaleString(title));
        // 下拉项不设置图片
        return item;
    }

    /**
     * Creates a bar item whose id and key both equal the given key. It is full height, has no
     * corner radius, uses a 16-point font and the given colours. An icon is set only for a
     * non-empty image value: View flow and pre-computation get 28px icons, all other items 18px.
     */
    private MBarItemAp setMBarItem(String title, String key, String backColor, String foreColor, String imageKeyUrl) {
        MBarItemAp itemAp = new MBarItemAp();
        itemAp.setName(new LocaleString(title));
        itemAp.setId(key);
        itemAp.setKey(key);
        itemAp.setHeight(new LocaleString("100%"));

        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");

        itemAp.setBackColor(backColor);
        itemAp.setForeColor(foreColor);

        itemAp.setFontSize(16);

        if (WfUtils.isNotEmpty(imageKeyUrl)) {
            itemAp.setImageKey(imageKeyUrl);
            if ("btnviewflowchart".equals(key) || "btnprecomputator".equals(key)) {
                // 查看流程与预计算
                itemAp.setImgHeight("28px");
                itemAp.setImgWidth("28px");
            } else {
                itemAp.setImgHeight("18px");
                itemAp.setImgWidth("18px");
            }
        }
        return itemAp;
    }

    /**
     * Supplies a runtime Button for keys that exist only in the generated toolbar metadata, so
     * taps on them reach this plugin's click and itemClick. Membership is a plain substring search
     * over the cached comma-joined keys, not an exact match against split entries. The parent
     * handler still runs afterwards for every key.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String btnkeys = getPageCache().get(BTNKEYS);

        if (null != btnkeys && btnkeys.contains(e.getKey())) {
            Button btn = new Button();
            btn.setKey(e.getKey());
            btn.addClickListener(this);
            btn.addItemClickListener(this);
            e.setControl(btn);
        }

        super.onGetControl(e);
    }

    /**
     * Handles dropdown entry taps. A disabled user is stopped first, and transfer, coordinate and
     * add-sign then require the participant right. Fixed keys open the user picker with the
     * matching operation type, add-sign, discussion, flow or pre-computation. Any other key is
     * either an extend button under More, handled by the parent, or a decision entry under the
     * approve or reject parent. A decision entry needs the participant right and opens the opinion
     * page through showApprovalBtn.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
            return;
        }

        // Lower-cased so the switch matches the fixed keys whatever case the metadata uses.
        String id = evt.getItemKey().toLowerCase();
        CloseCallBack callBack = null;
        logger.info("ApprovalPageMobPlugin.itemClick 事件：" + id);

        // 参与人和代办人控制操作
        if (BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id) || "btnaddsign".equals(id)) {
            if (!super.canDoOperation("wf_participant", true)) {
                return;
            }
        }
        switch (id) {
            case BTNTRANSFER:
                // 转交
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                // Every picker opened here uses SHOWUSERF7PAGEFROMMAIN as both the close action
                // and the from-where marker, so its result comes back through
                // showDealDataFromUserF7.
                showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
                break;
            case BTNCIRCULATION:
                // 抄送
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), SHOWUSERF7PAGEFROMMAIN,
                    null, callBack);
                break;
            case BTNCOORDINATE:
                // 加签（协办）
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), SHOWUSERF7PAGEFROMMAIN,
                    null, callBack);
                break;
            case BTNCOORTRANSFER:
                // 被协办人转交协办
                callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
                // Coordinate transfer reuses the coordinate type, so the picker allows several
                // users and the chosen users are validated the same way before the dealing page
                // opens.
                showUserF7PageByType("audittype_coordinate", WFMultiLangConstants.getCoTransferName(), SHOWUSERF7PAGEFROMMAIN,
                    null, callBack);
                break;
            case "btnaddsign":
                showAddSignPageMobile();
                break;
            case GROUPDISCUSS:
                // 群组讨论
                super.showGroupDiscussFunc();
                break;
            case REVIEWDISCUSS:
                // 审核讨论
                super.showReviewDiscussFunc();
                break;
            case "btnviewflowchart":
                // 查看流程
                showViewFlowChartFunc();
                break;
            case "btnprecomputator":
                // 预计算
                showViewPreComputatorFunc();
                break;
            default:
                Object source = evt.getSource();
                if (Button.class.isInstance(source)) {
                    // 更多
                    if (MBARITEM_MORE.equals(((Button)source).getKey())) {
                        // The source is the parent bar item; entries whose parent is More are
                        // extend buttons.
                        super.showExtenBtns(id);
                        return;
                    }

                    if (!super.canDoOperation("wf_participant", true)) {
                        return;
                    }
                    showApprovalBtn(id, null);
                }
                break;
        }
    }

    /**
     * Handles taps on bar items without dropdowns and on the form's own labels and buttons. After
     * the disabled-user check, fixed keys run feedback, withdraw or reminder confirmation,
     * coordinate, discussion, flow or pre-computation actions. Any other key is a single decision
     * bar item; it needs the participant right and is passed to showApprovalBtn with its original
     * case.
     */
    @Override
    public void click(EventObject evt) {

        boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
        if (!userEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
            return;
        }
        Button btn = (Button)evt.getSource();
        String auditNumber = btn.getKey();
        logger.info("ApprovalPageMobPlugin.click 事件：" + auditNumber);
        // The lower-cased id drives the switch, while auditNumber keeps the original key for the
        // decision cache lookup.
        String id = btn.getKey().toLowerCase();

        switch (id) {
            case LABELAP_ADDFEEDBACK:
                showAddFeedbackClickHandler();
                break;
            case BTN_FEEDBACKRECALL:
                showFeedbackRecallFunc();
                break;
            case BTNWITHDRAW:
                showConfirmFunc(BTNWITHDRAW);
                break;
            case BTNREMINDER:
                showConfirmFunc(BTNREMINDER);
                break;
            case MBARITEM_COORDINATE:
                if (!super.canDoOperation("wf_participant", true)) {
                    return;
                }

                showCoordinateFunc();
                break;
            case GROUPDISCUSS:
                // 群组讨论
                showGroupDiscussFunc();
                break;
            case REVIEWDISCUSS:
                // 审核讨论
                showReviewDiscussFunc();
                break;
            case "btnviewflowchart":
                // 查看流程
                showViewFlowChartFunc();
                break;
            case "btnprecomputator":
                // 预计算
                showViewPreComputatorFunc();
                break;
            default:
                // 单据审批element参与人判断
                if (!super.canDoOperation("wf_participant", true)) {
                    return;
                }
                showApprovalBtn(auditNumber, null);
                break;
        }
    }

    /**
     * Opens the coordinate reply dealing page for a coordinate task. Required fields are validated
     * first. The task must still exist and still have a coordinate record; otherwise a
     * task-not-found tip is shown. The parameters carry task, process and bill identifiers from
     * the page cache with audit type audittype_coordinaterp, plus apptype when a show parameter is
     * cached. The page closes back with action MBARITEM_COORDINATE.
     */
    private void showCoordinateFunc() {
        boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), null);
        if (!requiredValidatorSuccess) {
            return;
        }

        String taskId = this.getPageCache().get("taskid");
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobPlugin_30", "bos-wf-formplugin"));
            return;
        }

        exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobPlugin_30", "bos-wf-formplugin"));
            return;
        }

        String operationNumber = "audittype_coordinaterp";

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("taskid", taskId);
        customParam.put("auditType", operationNumber);
        customParam.put("nodetext", getCurrentNodeText());
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
        // 单据标识
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
        if (WfUtils.isNotEmpty(formShowParameter)) {
            // The cached show parameter is parsed as nested maps, with apptype under CustomParams.
            Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(formShowParameter, Map.class);
            String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
            customParam.put(APPTYPE, apptype);
        }


        initBillSummaryBillInfo(customParam);

        ApprovalPluginUtil.showMobileFormByClickEvent(
            ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
            String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobPlugin_17", "bos-wf-formplugin"),
                WfConfigurationUtil.getCoordinateName()),
            getPluginName(), MBARITEM_COORDINATE, this.getView());
    }

    /**
     * Asks Yes/No before a withdraw or reminder, using the button key as the confirm callback id;
     * confirmCallBack performs the action on Yes or OK. Any other key gets a null title.
     */
    private void showConfirmFunc(String btnName) {
        String title = null;
        if (BTNWITHDRAW.equals(btnName)) {
            title = ResManager.loadKDString("确定要撤回操作吗？", "ApprovalPageMobPlugin_14", "bos-wf-formplugin");
        } else if (BTNREMINDER.equals(btnName)) {
            title = String.format(ResManager.loadKDString("确定要%s吗？", "ApprovalPageMobPlugin_15", "bos-wf-formplugin"),
                WfConfigurationUtil.getUrgeName());
        }
        this.getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
    }

    /**
     * Queries who can be reminded for the cached process instance. A non-empty message means the
     * query failed, and it is shown as an error. Otherwise the summary keys are removed so only
     * per-target entries remain; these become a list, and the reminder dealing page opens with no
     * close callback.
     */
    private void showReminderFunc() {
        Long executionId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""), "query");

        Object message = returnInfo.get("message");
        if (!WfUtils.isEmptyString(message)) {
            this.getView().showErrorNotification(message.toString());
        } else {
            returnInfo.remove("message");
            returnInfo.remove("allUserIdList");
            returnInfo.remove("allUserName");
            returnInfo.remove("procInstId");
            returnInfo.remove("validUserName");
            returnInfo.remove("displayTask");
            List<Map<String, Object>> returnDataList = getReminderData(returnInfo);
            showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());

        }
    }

    /**
     * Collects each remaining map value as one row, in the map's iteration order. Each value is
     * cast to a map, so every key left in returnInfo must hold one. A null or empty map yields an
     * empty list, never null.
     */
    private List<Map<String, Object>> getReminderData(Map<String, Object> returnInfo) {
        List<Map<String, Object>> returnDataList = null;
        if (WfUtils.isNotEmptyForMap(returnInfo)) {
            returnDataList = new ArrayList<>(returnInfo.size());
            Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
            if (null != infoSet) {
                for (Map.Entry<String, Object> entry : returnInfo.entrySet()) {
                    returnDataList.add((Map<String, Object>)entry.getValue());
                }
            }
        }
        if (WfUtils.isEmptyForCollection(returnDataList)) {
            returnDataList = new ArrayList<>();
        }
        return returnDataList;
    }

    /**
     * Turns picked user ids into dealing-page rows, skipping non-Long ids and users without info.
     * For type approve, each user becomes its own row. For other types, all users fold into one
     * row whose id and name fields are comma-joined and whose avatar is the first user's: ids 11
     * and 22 with names A and B give returnDataUserId 11,22 and returnDataUserName A,B.
     */
    protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type) {
        List<Map<String, Object>> returnDataList = new ArrayList<>();
        Map<String, Object> returnDataMap = null;

        String showUserAvatar = null;
        StringBuilder showUserUserId = new StringBuilder();
        StringBuilder showUserUserName = new StringBuilder();
        for (Object returnId : returnUserIds) {
            if (returnId instanceof Long) {
                Long userId = (Long)returnId;
                Map<String, Object> userInfo = TaskUtils.getUserInfo(userId);
                logger.info("showUserF7PageByType--endSelectEventListener--userInfo:          " + userInfo);
                if (null != userInfo) {
                    if (null == showUserAvatar) {
                        showUserAvatar = userInfo.get("avatar").toString();
                    }
                    Object userName = userInfo.get("username");
                    // 多用户传参
                    if ("approve".equals(type)) {
                        returnDataMap = new HashMap<>();
                        returnDataMap.put("returnDataUserId", userId);
                        returnDataMap.put("returnDataUserName", userName);
                        returnDataList.add(returnDataMap);
                    } else {
                        showUserUserId.append(userId).append(',');
                        showUserUserName.append(userName).append(',');
                    }
                }
            }
        }

        if ("approve".equals(type)) {
            return returnDataList;
        }

        returnDataMap = new HashMap<>();
        returnDataMap.put("avatar", showUserAvatar);
        // Cuts off the trailing comma that the loop appended after the last user.
        returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length() - 1));
        returnDataMap.put("returnDataUserName", showUserUserName.substring(0, showUserUserName.length() - 1));

        logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:          " + returnDataMap);
        returnDataList.add(returnDataMap);
        logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:          " + returnDataList);
        return returnDataList;
    }

    /**
     * Opens the hidden user picker for transfer, circulation, coordinate or approve selections.
     * Suspended tasks are refused, except for circulation. A data-select listener sets single or
     * multiple choice, preselects users when opened from the detail page, and attaches the close
     * callback. The type, title and origin are cached for the close handler. Transfer, circulation
     * and coordinate pickers also get person filters from the shared helper when it returns any.
     */
    protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds,
                                        CloseCallBack callBack) {

        String taskId = this.getPageCache().get("taskid");
        // Requires a numeric taskid in the page cache for the suspension check.
        if (!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_43", "bos-wf-formplugin"), title));
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        logger.info("showUserF7PageByType--customParams:          " + customParams);
        UserEdit userEdit = getControl(USERF7CONTROL);
        logger.info("showUserF7PageByType--userEdit:          " + userEdit);


        Consumer<DataSelectEvent> dataSelectEventListener = new Consumer<DataSelectEvent>() {
            @Override
            public void accept(DataSelectEvent t) {
                boolean isMultiple = false;
                // Circulation, approve and coordinate allow several users; transfer and every
                // other type allow one.
                if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type)) {
                    isMultiple = true;
                }
                t.setMultiple(isMultiple);

                logger.info("showUserF7PageByType--dataSelectEventListener:          " + isMultiple);

                if (SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)) {
                    List<Object> selectedValues = null;
                    // 多用户传参
                    if ("approve".equals(type)) {
                        selectedValues = selectedUserIds;
                    } else {
                        // For non-approve types the preselection comes from the first
                        // nextNodeMapList row of the cached dataItems. Its returnDataUserId is
                        // split on commas, and the values stay strings.
                        Map<String, Object> customParam = (Map<String, Object>)SerializationUtils
                            .fromJsonString(getPageCache().get("dataItems"), Map.class);
                        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>)customParam.get("nextNodeMapList");
                        Map<String, Object> returnData = returnDataList.get(0);
                        String selectOpenIds = returnData.get("returnDataUserId").toString();

                        Object[] openIds = selectOpenIds.split(",");
                        selectedValues = Arrays.asList(openIds);
                    }
                    t.setSelectedValues(selectedValues);
                }
                t.setCloseCallBack(callBack);
            }
        };
        userEdit.addDataSelectEventListener(dataSelectEventListener);

        this.getPageCache().put(SHOWPAGETYPE, type);
        this.getPageCache().put(SHOWPAGETITLE, title);
        this.getPageCache().put(SHOWUSERF7PAGE, Boolean.TRUE.toString());
        // 区分关闭页面后的返回，从主面板传入、从单据转交、回退传入
        this.getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);

        userEdit.setMustInput(true);
        // 如果是转交、抄送、加签，加上权限
        if ("auditType_transfer".equals(type) || "audittype_circulation".equals(type) || "audittype_coordinate".equals(type)) {
            List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
            if (null != qFilters && !qFilters.isEmpty()) {
                userEdit.setQFilters(qFilters);
            }
        }
        userEdit.showDataSelect();

    }

    /**
     * Opens the add-feedback page for the cached bill and process instance, which must be numeric.
     * When the page closes, ADDFEEDBACKCALLBACK reloads the feedback list.
     */
    private void showAddFeedbackClickHandler() {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("processInstanceId", Long.valueOf(this.getPageCache().get("processInstanceId")));
        ApprovalPluginUtil.showMobileFormByClickEvent(
                ShowType.Floating, FEEDBACKMOBILE, customParam,
                ResManager.loadKDString("添加附加说明", "ApprovalPageMobPlugin_3", "bos-wf-formplugin"),
                getPluginName(), ADDFEEDBACKCALLBACK, this.getView());
    }

    /**
     * Opens the opinion page for one decision. It refuses suspended tasks, looks up the decision
     * string cached under the button key plus mobMode, validates required fields for it, and reads
     * apptype and mobileMobFlag from the cached show parameter. A terminate decision is cached and
     * opens the opinion page with action terminate. Reject and forceReject first fetch next-node
     * data, trimmed to the first node. A reject with no target shows a tip; otherwise the opinion
     * page opens with action APPROVALBTN.
     */
    public void showApprovalBtn(String auditNumber, TaskHandleContext context) {

        try {
            String taskId = this.getPageCache().get("taskid");
            if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("该任务为挂起状态，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_42", "bos-wf-formplugin"));
                return;
            }

            String decision = this.getPageCache().get(auditNumber + "mobMode");

            boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), decision);
            if (!requiredValidatorSuccess) {
                return;
            }

            String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);

            Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(formShowParameter, Map.class);
            Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
            String apptype = ApprovalPluginUtil.getApptype(apptypeObj);

            Object mobileMobFlag = mapData.get(CUSPARAMS).get("mobileMobFlag");

            // Without a cached decision, the method stops silently after the validation.
            if (!WfUtils.isNotEmpty(decision)) {
                return;
            }
            // Same _and_ layout as in addDynamicButtonsForDecision: index 2 holds the type and
            // index 1 the number.
            String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
            String auditNumber_true = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];

            // 校验终止
            if ("terminate".equals(auditType)) {
                getPageCache().put(OPERATEFORTERMINATE, decision);
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("auditType", auditType);
                customParam.put("auditNumber", auditNumber_true);
                customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
                customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
                customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
                customParam.put(APPTYPE, apptype);
                if (mobileMobFlag != null) {
                    customParam.put("mobileMobFlag", mobileMobFlag);
                }
                ApprovalPluginUtil.showMobileFormByClickEvent(
                        ShowType.Floating, "wf_approvalopiniondet_mob", customParam,
                        ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin"),
                        getPluginName(), "terminate", this.getView());
                return;
            }

            String auditName = ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin");

            Map<String, Object> getNextNodeMap = null;
            if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
                // Only the first entry of dataItems is kept, so the dealing page is offered a
                // single target node.
                Map<String, Object> nextUserTaskNodeMap = super.getNextNodeData(auditNumber_true, auditType, context);
                //只取第一个节点
                if (WfUtils.isNotEmptyForMap(nextUserTaskNodeMap)) {
                    Object dataItemsObj = nextUserTaskNodeMap.get("dataItems");
                    if (dataItemsObj instanceof List) {
                        List dataItem = (List)dataItemsObj;
                        if (WfUtils.isNotEmptyForCollection(dataItem)) {
                            List dataItemN = new ArrayList();
                            dataItemN.add(dataItem.get(0));
                            nextUserTaskNodeMap.put("dataItems", dataItemN);
                        }

                    }
                }
                getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber_true, context);
            }
            Map<String, Object> customParam = getSumbitDataParams(getNextNodeMap, auditType, decision, auditNumber_true);

            customParam.put(APPTYPE, apptype);
            if (mobileMobFlag != null) {
                customParam.put("mobileMobFlag", mobileMobFlag);
            }

            initBillSummaryBillInfo(customParam);

            boolean tips = showDealPageTips(auditType, customParam);
            if (!tips) {
                // The parameters are also cached as JSON under approvalmobtest before the page
                // opens.
                this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
                ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, "wf_approvalopiniondet_mob", customParam, auditName,
                        getPluginName(), APPROVALBTN, this.getView());
                return;
            }
        } catch (Exception ex) {
            // 不打印堆栈，页面弹出提示
            if (ex instanceof WFMessageServiceException) {
                this.getView().showErrorNotification(ex.getMessage());
            } else {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(ex),
                    ResManager.loadKDString("系统异常。", "ApprovalPageMobPlugin_26", "bos-wf-formplugin"));
            }
        }
    }

    /**
     * Completes the task as a termination. It uses the decision cached by showApprovalBtn and the
     * message cached from the opinion page, falling back to a localized terminate text when the
     * message is blank. On success it returns the success tip. On failure it shows a message
     * chosen by exception type (operation result, business, engine, already handled or generic)
     * and returns null, which callers treat as no success.
     */
    private String showSubmitTerminate() {
        String successMsg = null;
        String decision = getPageCache().get(OPERATEFORTERMINATE);
        String auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
        String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
        String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("auditNumber", auditNumber);
        mapParams.put("auditName", auditName);
        mapParams.put("auditType", auditType);
        String terminateMsg = getPageCache().get("terminatemsg");
        if (StringUtils.isNotBlank(terminateMsg)) {
            mapParams.put("auditMessage", terminateMsg);
        } else {
            mapParams.put("auditMessage",
                ResManager.loadKDString("终止", "ApprovalPageMobPlugin_21", "bos-wf-formplugin"));
        }

        mapParams.put("dynType", "auditAbort");
        mapParams.put("terminal", getTerminalWay("mobile"));
        try {
            TaskService taskService = super.getTaskService();
            taskService.updateBillAndComplete(Long.valueOf(this.getPageCache().get("taskid")), null, mapParams);
            successMsg = ApprovalPluginUtil.getSuccessTips(
                ResManager.loadKDString("终止", "ApprovalPageMobPlugin_23", "bos-wf-formplugin"), null);
        } catch (Exception e) {
            if (e instanceof WFBizOperationException) {
                this.getView().showOperationResult(((WFBizOperationException)e).getOperationResult());
            } else if (e instanceof WFBizException) {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("执行业务操作时发生未知异常。", "ApprovalPageMobPlugin_24", "bos-wf-formplugin"));
            } else if (e instanceof WFEngineException) {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("工作流引擎异常。", "ApprovalPageMobPlugin_25", "bos-wf-formplugin"));
            } else if (e instanceof WFObjectNotFoundException) {
                this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
            } else {
                this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。", "ApprovalPageMobPlugin_26", "bos-wf-formplugin"));
            }
        }
        return successMsg;
    }

    /**
     * Returns true when the caller must not open the dealing page. Only reject is checked: when
     * its next-node list is null or empty, a three-second tip says there is no node to return to.
     * Every other type, forceReject included, returns false.
     */
    private boolean showDealPageTips(String auditType, Map<String, Object> customParam) {
        Boolean showDealPage = Boolean.TRUE;
        if ("reject".equals(auditType)) {
            Map<String, Object> getNextNodeMap = (Map<String, Object>)customParam.get(GETNEXTNODEMAP);
            List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
            showDealPage = null != nextNodeMapList && 0 != nextNodeMapList.size();

            if (!showDealPage) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有可驳回的节点。", "ApprovalPageMobPlugin_27", "bos-wf-formplugin"), 3000);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects what the opinion page needs: the next-node data, audit type, full decision string
     * and decision number. It also copies task, process, bill and state values as cached strings,
     * storing null for any value absent from the cache.
     */
    private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap, String auditType, String decision, String auditNumber) {
        Map<String, Object> customParam = new HashMap<>(20);

        customParam.put(GETNEXTNODEMAP, getNextNodeMap);
        customParam.put("auditType", auditType);
        customParam.put(DECISION, decision);
        customParam.put("taskid", this.getPageCache().get("taskid"));
        customParam.put("businesskey", this.getPageCache().get("businesskey"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
        customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
        customParam.put("isPCShow", this.getPageCache().get("isPCShow"));
        customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        customParam.put("billPageId", this.getPageCache().get("billPageId"));
        customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
        customParam.put("auditNumber", auditNumber);
        customParam.put("validateOperation", this.getPageCache().get("validateOperation"));
        customParam.put("SUSPENSIONSTATE", this.getPageCache().get("SUSPENSIONSTATE"));
        customParam.put("ACTIVESTATE", this.getPageCache().get("ACTIVESTATE"));
        customParam.put("BILLNO", this.getPageCache().get("BILLNO"));
        customParam.put("entitynumber", this.getPageCache().get("entitynumber"));
        customParam.put("decisionsInfoMap", getPageCache().get("decisionsInfoMap"));
        return customParam;
    }

    /**
     * Routes every floating page close by its action id. A picker close continues to the dealing
     * page, a feedback close reloads feedback, and a reject close reopens the dealing page.
     * Transfer, approve, coordinate and add-sign closes first try the shared close-after-submit
     * helper; if it does not return true, they switch to view mode or run showAfterClosePage. A
     * terminate close submits the termination with the returned message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
            showDealDataFromUserF7(e);
        } else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
            showFeedbackInfo();
        } else if (FROMREJECTMOBILE.equals(actionId)) {
            ApprovalPluginUtil.showMobileFormByClickEvent(
                ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, (Map<String, Object>)e.getReturnData(),
                ResManager.loadKDString("驳回", "ApprovalPageMobPlugin_28", "bos-wf-formplugin"), getPluginName(),
                APPROVALBTN, this.getView());
        } else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)) {
            // These dealing pages return a plain operation string; cancel means nothing was
            // submitted, so the page is left as it is.
            String operation = (String)e.getReturnData();
            if (OPERATION_CANCEL.equals(operation)) {
                return;
            }

            // When the helper returns true, the remaining handling for this close is skipped.
            boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView().getFormShowParameter().getCustomParams());
            if (success) {
                return;
            }
            if (super.isShowPageForView()) {
                super.showPageForView(MTOOLBARAPBUTTNOS);
            } else {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // 转交后关闭页面则显示查看模式
                if (BTNTRANSFER.equals(actionId)) {
                    // After a transfer, the custom params are rewritten to show the same task
                    // read-only as a to-do.
                    customParams.put("onlyView", Boolean.TRUE);
                    customParams.put("taskId", this.getPageCache().get("taskid"));
                    customParams.put("type", "toHandle");
                }
                ApprovalPluginUtil.showAfterClosePage(this.getView());
            }
            // Cached so initialize can see how the last dealing page closed.
            getPageCache().put("closeCallBack", operation);
        } else if (MBARITEM_COORDINATE.equals(actionId)) {
            boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView().getFormShowParameter().getCustomParams());
            if (success) {
                return;
            }
            if (super.isShowPageForView()) {
                super.showPageForView(MTOOLBARAPBUTTNOS);
            } else {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("onlyView", Boolean.TRUE);
                ApprovalPluginUtil.showAfterClosePage(this.getView());
            }
        } else if (BTNCOORDINATE.equals(actionId)) {
            // Only a coordinate task acts on this close; for a normal task nothing follows.
            boolean isTaskCoordinate = Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"));
            if (isTaskCoordinate) {
                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView().getFormShowParameter().getCustomParams());
                if (success) {
                    return;
                }
                if (super.isShowPageForView()) {
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                } else {
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
            }
        } else if ("showAddSignPageCallBack".equals(actionId)) {
            // 关闭加签界面监听器
            Map<String, Object> result = (Map<String, Object>)e.getReturnData();
            if (result != null && "addsignsucces".equals(result.get("addsignsucces"))) {
                String addSignType = (String)result.get("addsigntype");
                if (this.getView().getParentView() != null) {
                    // Add-sign type 2 notifies on this page and type 1 on the parent page; only
                    // type 1 switches this page afterwards.
                    if ("2".equals(addSignType)) {
                        this.getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                    } else if ("1".equals(addSignType)) {
                        this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                    }
                }
                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView().getFormShowParameter().getCustomParams());
                if (success) {
                    return;
                }
                if ("1".equals(addSignType)) {
                    if (super.isShowPageForView()) {
                        super.showPageForView(MTOOLBARAPBUTTNOS);
                    } else {
                        ApprovalPluginUtil.showAfterClosePage(this.getView());
                    }
                }
            }
        } else if ("terminate".equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                // The returned opinion text becomes the termination message that
                // showSubmitTerminate reads.
                getPageCache().put("terminatemsg", (String)returnData);
                String successMsg = showSubmitTerminate();
                if (WfUtils.isNotEmpty(successMsg)) {
                    boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView().getFormShowParameter().getCustomParams());
                    if (success) {
                        return;
                    }
                    this.getView().showSuccessNotification(successMsg);
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                }
            }
        }
    }

    /**
     * Reads the picker result as a selected-row collection; any other return value, or an empty
     * selection, does nothing. The primary keys become user ids, the cached type and title are
     * consumed and removed, and rows built from the ids open the dealing page.
     */
    private void showDealDataFromUserF7(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnDatas = null;
        Object returnData = e.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            returnDatas = (ListSelectedRowCollection)returnData;
        }

        if (null != returnDatas && 0 != returnDatas.size()) {

            List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());

            logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);

            logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:          " + returnDatas);

            String type = this.getPageCache().get(SHOWPAGETYPE);
            String title = this.getPageCache().get(SHOWPAGETITLE);
            this.getPageCache().remove(SHOWPAGETYPE);
            this.getPageCache().remove(SHOWPAGETITLE);
            if (null != returnUserIds && 0 != returnUserIds.size()) {
                List<Map<String, Object>> returnDataList = getReturnDataListFromUserF7(returnUserIds, type);
                showDealPageInfoForUserF7(returnDataList, type, title);
            }
        }

    }

    /**
     * Runs the parent handling first, then this page's confirmations. callBack_withdraw, from the
     * not-exist message, always runs showAfterClosePage. On Yes or OK, reminder opens the reminder
     * flow, withdraw runs the checks below, and the terminate callback submits termination. A
     * non-empty success message is then shown, and the page is closed and set to view mode.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("callBack_withdraw".equals(callBackId)) {
            ApprovalPluginUtil.showAfterClosePage(this.getView());
            return;
        }
        if (MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult)) {
            if (BTNREMINDER.equals(callBackId)) {
                showReminderFunc();
            } else {
                String successMsg = null;
                if (BTNWITHDRAW.equals(callBackId)) {

                    Long executionId = null;
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // The execution id comes from the taskId custom parameter when present,
                    // otherwise from the cached executionid.
                    Object executionIdObj = customParams.get("taskId");
                    if (!WfUtils.isEmptyString(executionIdObj)) {
                        executionId = Long.valueOf(executionIdObj.toString());
                    } else {
                        executionId = Long.valueOf(this.getPageCache().get("executionid"));
                    }

                    Long taskId = Long.valueOf(this.getPageCache().get("taskid"));

                    // Coordinate records follow their own withdraw rules; all other tasks use the
                    // shared withdraw by cached task type.
                    boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
                    // 判断任务是否为用户的协办记录
                    if (isCoordianteRecored) {
                        boolean exist = QueryServiceHelper.exists("wf_task", taskId);
                        // 已处理任务
                        if (!exist) {
                            // A coordinate task that no longer exists can only be withdrawn by a
                            // user who took part in it as participant.
                            if (CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")) {
                                successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", taskId, null, this.getView());
                                if (WfUtils.isNotEmpty(successMsg)) {
                                    getView().showSuccessNotification(successMsg);
                                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                                }
                                return;
                            } else {
                                getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。", "ApprovalPageMobPlugin_35",
                                    "bos-wf-engine"));
                                return;
                            }
                        }
                        // While any coordinate record of the task is still open, withdraw is
                        // refused; as the tip says, finishing that record overwrites the earlier
                        // result.
                        exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                        // 还有其他的协同任务未处理，不允许撤回
                        if (exist) {
                            getView().showTipNotification(
                                String.format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。", "ApprovalPageMobPlugin_36",
                                    "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(),
                                    WfConfigurationUtil.getCoordinateName()));
                            return;
                        }
                        // 判断自己是任务参与人，不允许撤回
                        boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "participant");
                        if (isParticipant) {
                            getView().showTipNotification(
                                String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。", "ApprovalPageMobPlugin_37", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
                            return;
                        }
                        // 判断任务是否转交，不允许撤回
                        Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
                        if (isTransfered) {
                            getView().showTipNotification(String.format(
                                ResManager.loadKDString("您已经将任务%1$s给其他人，%2$s任务不能撤回。", "ApprovalPageMobPlugin_38", "bos-wf-formplugin"), WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
                            return;
                        } else {
                            // 判断用户是否协办人或转交给被协办人
                            boolean isHiparticipant =
                                CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "coordinate");

                            if (!isHiparticipant) {
                                getView().showTipNotification(String.format(ResManager
                                    .loadKDString("可能任务有%1$s过给您又被撤回的相关操作，%2$s任务不能撤回。", "ApprovalPageMobPlugin_39", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(),
                                        WfConfigurationUtil.getCoordinateName()));
                                return;
                            }
                        }
                        // Only after all the checks pass does the task service withdraw the
                        // coordinate task and return its success text.
                        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                        successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);

                    } else {
                        successMsg = ApprovalPluginUtil.showWithdrawFunc(getPageCache().get("tasktype"), taskId, executionId, this.getView());
                    }
                    // Set on every withdraw that reaches this branch, so afterCreateNewData skips
                    // the not-exist message on later loads.
                    getPageCache().put("notShowConfirmTips", "true");
                } else if (OPERATEFORTERMINATE.equals(callBackId)) {
                    successMsg = showSubmitTerminate();
                }

                if (WfUtils.isNotEmpty(successMsg)) {
                    this.getView().showSuccessNotification(successMsg);
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                    super.showPageForView(MTOOLBARAPBUTTNOS);
                }
            }
        }
    }

    /**
     * Opens the transfer, circulation, coordinate, approve or reminder dealing page with the
     * chosen rows. Reminder carries the process instance as executionid and no node text. The
     * other types carry taskid and the current node name; coordinate first validates the picked
     * users and passes the validated ids. The close callback is BTNTRANSFER for transfer,
     * BTNCOORDINATE for coordinate and null otherwise, so other pages return nothing to
     * closedCallBack.
     */
    public void showDealPageInfoForUserF7(Object returnData, String audiType, String title) {
        logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData：           " + returnData);
        logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType：           " + audiType);
        logger.info("showTransferOrCirculationOrReminderInfo接收参数title：           " + title);

        Map<String, Object> customParam = new HashMap<>();

        String nodeText = null;

        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>)returnData;

        if ("audittype_reminder".equals(audiType)) {
            customParam.put("executionid", Long.valueOf(this.getPageCache().get("processInstanceId")));
        } else {
            if ("audittype_coordinate".equals(audiType)) {
                // 判断被选人中是否合法
                if (!showValidateCoordinate(returnDataList)) {
                    return;
                }
                // 传入校验后的人员id
                customParam.put(USER_IDS, this.getPageCache().get(USER_IDS));
            }
            logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           " + returnDataList);
            nodeText = getCurrentNodeText();
            customParam.put("taskid", this.getPageCache().get("taskid"));
        }
        customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
        customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
        customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));

        customParam.put("auditType", audiType);
        customParam.put(NODETEXT, nodeText);
        customParam.put("nextNodeMapList", returnDataList);

        logger.info("转交跳转参数：" + customParam);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            customParam.put("mobileMobFlag", customParams.get("mobileMobFlag"));
            customParam.put(APPTYPE, customParams.get(APPTYPE));
        }
        customParam.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));


        String callBackId = null;
        if ("auditType_transfer".equals(audiType)) {
            callBackId = BTNTRANSFER;
        } else if ("audittype_coordinate".equals(audiType)) {

            callBackId = BTNCOORDINATE;
        }
        this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
        ApprovalPluginUtil.showMobileFormByClickEvent(
            ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam, title,
            getPluginName(), callBackId, this.getView());
    }

    /**
     * Looks up the BPMN task for the cached process instance, process definition and activity key,
     * and returns its name. Both ids must be cached and numeric.
     */
    private String getCurrentNodeText() {
        Long processInstanceId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        Long processDefinitionId = Long.valueOf(this.getPageCache().get("processDefinitionId"));
        String actId = this.getPageCache().get("taskdefinitionkey");
        Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId, processDefinitionId, actId);
        logger.info("当前节点名称：" + task.getName());
        return task.getName();
    }

    /**
     * 判断用户选中人中，被选人中是否有已经处理、有处理中
     */
    protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {
        // Splits each row's returnDataUserId on commas and checks every id against the task's
        // current participant roles. Any participant blocks the whole selection with an error;
        // failing that, any pending coordinator does. Only when neither occurs are all ids joined
        // and cached under USER_IDS, so rows holding 11,22 cache 11,22. A null or empty list shows
        // an error and returns false.
        if (null != returnDataList && 0 != returnDataList.size()) {
            Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
            Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
            List<String> existPartipanters = new ArrayList<>();
            List<String> existCoordinaters = new ArrayList<>();
            StringBuilder userIds = new StringBuilder();
            for (Map<String, Object> userInfo : returnDataList) {
                String returnId = (String)userInfo.get("returnDataUserId");
                String[] returnUserIds = returnId.split(",");
                for (int i = 0; i < returnUserIds.length; i++) {

                    long userId = Long.parseLong(returnUserIds[i]);
                    if (userInfos.get(userId) != null) {
                        ILocaleString userName = WfUtils.findUserName(userId);
                        if ("participant".equals(userInfos.get(userId))) {
                            existPartipanters.add(userName.getLocaleValue());
                        } else if ("coordinate".equals(userInfos.get(userId))) {
                            existCoordinaters.add(userName.getLocaleValue());
                        }
                    }
                    userIds.append(userId).append(',');
                }
            }
            if (existPartipanters.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin"));

                if (existPartipanters.size() > 0) {
                    sb.append(existPartipanters);
                    sb.append(String.format(
                        ResManager.loadKDString(" 为任务的参与人,不能邀请%s。", "ApprovalPageMobPlugin_33", "bos-wf-formplugin"),
                        WfConfigurationUtil.getCoordinateName()));
                }

                this.getView().showErrorNotification(sb.toString());
                return false;
            }
            if (existCoordinaters.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin"));
                if (existCoordinaters.size() > 0) {
                    sb.append(existCoordinaters);
                    sb.append(String.format(
                        ResManager.loadKDString(" 为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。", "ApprovalPageMobPlugin_34", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(),
                            WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
                }
                this.getView().showErrorNotification(sb.toString());
                return false;
            }
            this.getPageCache().put(USER_IDS, userIds.substring(0, userIds.length() - 1));
        } else {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("选%s人，传回来的为空,请联系管理员！", "ApprovalPageMobPlugin_40", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
            return false;
        }

        return true;
    }

    /**
     * 初始化单据信息：单据名称、状态图片、申请人头像、单据编号，找不到的控件跳过
     */
    protected void showInitUserInfo(TaskHandleContext context) {
        // The title is the applier name, the localized linking word and the entity name with no
        // spaces between them; for en_US the word gets a space on each side. Without a cached
        // applier name the title is just the entity name. The status image cached by
        // setPageCacheForImageByType is then applied and made visible, and the applier avatar is
        // fetched from the task service by starter id.
        String entityName = this.getPageCache().get("entityname");

        String startName = this.getPageCache().get("bizApplierName");
        String billName = "";
        if (WfUtils.isNotEmpty(startName)) {
            String de = ResManager.loadKDString("的", "ApprovalPageMobPlugin_29", "bos-wf-formplugin");
            billName = startName + de + entityName;
            if (RequestContext.get().getLang().toString().equals(Lang.en_US.toString())) {
                billName = startName + " " + de + " " + entityName;
            }
        } else {
            billName = entityName;
        }
        Label labelap_billname = getControl("billname");
        if (null != labelap_billname) {
            labelap_billname.setText(billName);
        }
        String imageap_name = this.getPageCache().get("imageName");
        if (WfUtils.isNotEmpty(imageap_name)) {
            Image imageap = getControl(imageap_name);
            if (null != imageap) {
                imageap.setUrl(this.getPageCache().get(imageap_name));
            }
            getView().setVisible(Boolean.TRUE, imageap_name);
        }

        TaskInfo task = context.getTask();
        Long applierId = task.getStarterId();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        Map<String, Object> userInfo = wfService.getTaskService().getUserInfosByUserId(applierId);
        // 申请人头像
        Image applierImg = getControl("applierimg");
        if (null != applierImg) {
            applierImg.setUrl((String)userInfo.get("avatar"));
        }

        Label billnoNumber = getControl("billno_number");
        if (null != billnoNumber) {
            billnoNumber.setText(this.getPageCache().get("subjectformob"));
        }

    }

    /**
     * Rebuilds the feedback entry from scratch. It clears the entry, loads the feedback list,
     * writes the count label, and fills one row per item with avatar, name, message and id. The
     * recall flag is 1 only for rows created by the current user while the page is not in onlyView
     * mode, else 0. The entry is visible only when at least one item exists; a null list leaves
     * the count label untouched and hides the entry.
     */
    private void showFeedbackInfo() {
        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY;
        super.showClearEntryEntity(model, entryName);
        Boolean isShowFeedBack = Boolean.FALSE;
        List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
        if (null != feedbackInfos) {
            Label labelap_feedbackcount = getControl(LABELAP_FEEDBACKCOUNT);
            labelap_feedbackcount.setText(feedbackInfos.size() + "");
            if (0 < feedbackInfos.size()) {
                // 展示附加说明列表
                isShowFeedBack = Boolean.TRUE;
                int i = 0;
                String userid = RequestContext.get().getUserId();
                Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
                // Rows are created in one batch and filled by index i, in the list's order.
                model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
                for (Map<String, Object> feedbackInfo : feedbackInfos) {
                    model.setValue(IMAGEAP_FEEDBACK, feedbackInfo.get("avatar"), i);
                    model.setValue(FEEDBACK_USERNAME_FIELD, feedbackInfo.get("username"), i);
                    model.setValue(FEEDBACKMSG, feedbackInfo.get(FEEDBACKMSG), i);
                    model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
                    // 本人创建且非查看模式时可撤回
                    if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString()) && !onlyView) {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
                    } else {
                        model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
                    }
                    i++;
                }

            }
        }
        getView().setVisible(isShowFeedBack, entryName);
    }

    /**
     * Deletes the feedback of the selected entry row by its stored id, then reloads the list so
     * the count and recall flags match the remaining items.
     */
    private void showFeedbackRecallFunc() {
        DynamicObject object = getSelectRowData(ENTRYENTITY);
        String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);

        // 执行回撤操作
        super.deleteFeedbackInfoById(feedbackId);
        // 刷新附加说明
        showFeedbackInfo();
    }

    /**
     * More item for handled and toApply tasks. It holds only View flow and, when allowed,
     * pre-computation, so moreBtnNo is cached as 1 or 2.
     */
    private void addDynamicMoreButtonsForViewFlow(StringBuilder btnkeys, String backColor, String foreColor, MToolbarAp mToolbarAp) {
        MBarItemAp itemApMore = setMBarItem(this.getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
            PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
        // 统计更多中显示的按钮个数
        int moreBtnNo = 0;
        // 查看流程
        addDynamicButtonsForDropdownItem("btnviewflowchart", this.getPageCache().get("btnviewflowchartname"),
            PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
        moreBtnNo++;

        // 判断显示预计算
        if (canShowPreComputerBtn()) {
            addDynamicButtonsForDropdownItem("btnprecomputator", this.getPageCache().get("btnprecomputator"),
                PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
            moreBtnNo++;
        }

        this.getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
        btnkeys.append(MBARITEM_MORE).append(',');
        mToolbarAp.getItems().add(itemApMore);
    }
}
