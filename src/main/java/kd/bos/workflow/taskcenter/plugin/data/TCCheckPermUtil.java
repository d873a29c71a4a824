/*
 * Runs the permission checks behind the task center list actions. Each public check validates the
 * selection count, turns the selected rows' primary keys into Long ids, and asks WfPermUtils
 * whether the current user from RequestContext holds the needed relation. On refusal it shows a
 * localized tip on the form view and returns false. checkTaskRelationOrProcessStarter runs its
 * check inside a separate-storage key that a finally block removes.
 * checkDisableButtonForSpecialScene reads per-task settings to decide whether a clicked button may
 * go ahead. All members are static and no state is kept between calls.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.separatestorage.SeparateStorageFormService;

public class TCCheckPermUtil {

    /**
     * These four values are the accepted type arguments. checkTaskRelationOrProcessStarter
     * compares them ignoring case, but the switch in getEntityNumberByType matches them exactly.
     */
    public static final String TCTYPE_TOHANDLER = "toHandler"; //待办
    public static final String TCTYPE_TOAPPLY = "toApply"; //待审批
    public static final String TCTYPE_HANDLED = "handled"; //已办
    public static final String TCTYPE_APPLYED = "applyed"; //已审批
    
    /**
     * When checkTaskParticipants gets this as its type, it accepts any non-empty selection instead
     * of exactly one row.
     */
    public static final String BATCHFLAG = "batchFlag"; //批量处理标识

    /**
     * Button keys, compared ignoring case against the clickKey passed to
     * checkDisableButtonForSpecialScene.
     */
    private static final String BTNBATCHAPPROVE = "btnbatchapprove";
    private static final String BTNBATCHREJECT = "btnbatchreject";
    private static final String BTNTRANSFER = "btntransfer";
    private static final String BTNCIRCULATED = "btncirculated";
    private static final String CIRCULATELOG = "circulatelog";
    private static final String BTNCONVERT = "btnconvert";
    private static final String BTNCANCEL = "btncancel";

    /**
     * Keys read from each map that isCanClickButtonForSpecialScene returns; CIRCULATE is a key
     * inside the parsed control JSON.
     */
    private static final String BATCHOP = "batchop";
    private static final String CONTROL = "control";
    private static final String PROCESSTYPE = "processtype";
    private static final String CIRCULATE = "circulate";

    
    /**
     * App id for which the relation check in checkTaskRelationOrProcessStarter runs; forms shown
     * under any other app id pass with true.
     */
    private static final String WFTASK = "wftask";
    

    /**
     * 校验用户操作权限,差分表场景，补充切库
     * @param type 待办、已办、待审批、已审批
     */
    public static boolean checkTaskRelationOrProcessStarter(ListSelectedRowCollection rows, IFormView formView,
        String type) {
        if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        // Starts true, so an unmatched type or a form outside the wftask app passes without a
        // check.
        boolean ret = true;
        List<Long> rowIds = getSelectedRows(rows);
        try {
            // Sets the separate-storage key from the entity chosen by type and the single selected
            // id, so the permission queries below look in the matching storage; an unmatched type
            // sends an empty entity number.
            SeparateStorageFormService.create().injectSeparateStorageKey(formView, getEntityNumberByType(type),
                rowIds.get(0));
            // 仅wftask需要校验权限
            if (WFTASK.equalsIgnoreCase(formView.getFormShowParameter().getAppId())) {
                // Handler-side types check task relation against the id list; applicant-side types
                // check the process starter for the first id, which for those types is keyed to a
                // process instance entity.
                if (TCTYPE_TOHANDLER.equalsIgnoreCase(type)) {
                    ret = WfPermUtils.isTaskRelationship(rowIds, RequestContext.get().getCurrUserId());
                } else if (TCTYPE_HANDLED.equalsIgnoreCase(type)) {
                    ret = WfPermUtils.isTaskRelationship(rowIds, RequestContext.get().getCurrUserId());
                } else if (TCTYPE_TOAPPLY.equalsIgnoreCase(type)) {
                    ret = WfPermUtils.isProcessStartUser(rowIds.get(0), RequestContext.get().getCurrUserId());
                } else if (TCTYPE_APPLYED.equalsIgnoreCase(type)) {
                    ret = WfPermUtils.isProcessStartUser(rowIds.get(0), RequestContext.get().getCurrUserId());
                }
                if (!ret) {
                    formView.showTipNotification(ResManager.loadKDString("您不是任务的干系人或流程发起人，无权操作。",
                        "WorkflowTCDataPlugin_47", "bos-wf-formplugin"));
                }
            }
        } finally {
            // Runs even if a permission call throws, so the storage key does not stay set after
            // this method.
            SeparateStorageFormService.create().removeSeparateStorageKey();
        }
        return ret;
    }

    /**
     * 获取实体编码根据类型
     */
    private static String getEntityNumberByType(String type) {
        // Blank or unmatched types give the empty string. The match is case-sensitive: "ToHandler"
        // passes the equalsIgnoreCase checks in the caller but gets "" here.
        if (StringUtils.isNotBlank(type)) {
            switch (type) {
                case TCTYPE_TOHANDLER:
                case TCTYPE_HANDLED:
                    return "wf_hitaskinst";
                case TCTYPE_TOAPPLY:
                case TCTYPE_APPLYED:
                    return "wf_hiprocinst";
            }
        }
        return "";
    }

    /**
     * Keeps the selection order and casts each primary key to Long, so rows must carry Long keys.
     * Capacity 1 fits the usual single-row case.
     */
    private static List<Long> getSelectedRows(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(1);
        for (ListSelectedRow row : rows) {
            ids.add((Long)row.getPrimaryKeyValue());
        }
        return ids;
    }

    /**
     * Requires exactly one row, then checks task relation for that id.
     */
    public static boolean checkTaskRelation(ListSelectedRowCollection rows, IFormView formView){
        if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isTaskRelationship(rowIds, RequestContext.get().getCurrUserId())){
            formView.showTipNotification(ResManager
                .loadKDString("您不是任务的干系人，无权操作。", "WorkflowTCDataPlugin_45", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
     }

    /**
     * Requires exactly one row and checks whether the current user is the transfer person on that
     * task.
     */
    public static boolean checkTaskTransfer(ListSelectedRowCollection rows, IFormView view){
        if (!checkSelectedOne(rows, view)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isTaskTransfer(rowIds.get(0), RequestContext.get().getCurrUserId())){
            view.showTipNotification(ResManager
                .loadKDString("您不是任务转办人，无权操作。", "WorkflowTCDataPlugin_46", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * In batch mode one or more rows pass; otherwise exactly one is needed. Every selected id is
     * then sent to the participant check at once.
     */
    public static boolean checkTaskParticipants(String type, ListSelectedRowCollection rows, IFormView formView){
        if (BATCHFLAG.equalsIgnoreCase(type)){
            if (!checkSelected(rows, formView)){
                return Boolean.FALSE;
            }
        }else if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isTaskParticipant(rowIds, RequestContext.get().getCurrUserId())){
            formView.showTipNotification(ResManager
                .loadKDString("您不是任务参与人，无权操作。", "WorkflowTCDataPlugin_41", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Requires exactly one row and checks that the current user is the assignee of that task.
     */
    public static boolean checkTaskAssignee(ListSelectedRowCollection rows, IFormView formView){
        if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isTaskAssignee(rowIds.get(0), RequestContext.get().getCurrUserId())){
            formView.showTipNotification(ResManager
                .loadKDString("您不是任务办理人，无权操作。", "WorkflowTCDataPlugin_43", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Requires exactly one row and checks that the current user started the process for that id.
     */
    public static boolean checkProcessStarter(ListSelectedRowCollection rows, IFormView formView){
        if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isProcessStartUser(rowIds.get(0), RequestContext.get().getCurrUserId())){
            formView.showTipNotification(ResManager
                .loadKDString("您不是流程发起人，无权操作。", "WorkflowTCDataPlugin_42", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Takes the first property of the form's data entity as the delegate id. Only edit status with
     * a non-empty id is checked, so new forms or a null entity pass.
     */
    public static boolean checkDelegateOwner(IFormView formView){
        Long currentUserId = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = formView.getModel().getDataEntity();
        if (null != dynamicObject){
            Long delegateId = dynamicObject.get(0) == null ? null : (Long)dynamicObject.get(0);
            OperationStatus operationStatus = formView.getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(operationStatus)
                && WfUtils.isNotEmpty(delegateId) && !WfPermUtils.isMyDelegateUser(delegateId, currentUserId)){
                formView.showTipNotification(
                    ResManager.loadKDString("您不是委托的创建人，无权操作。", "WorkflowDelegateSettingListPlugin_9",
                        "bos-wf-formplugin"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Treats the single selected row's key as the delegate record id and checks that the current
     * user created it.
     */
    public static boolean checkIsDelegateOwnerAndFromMsgCenter(ListSelectedRowCollection rows, IFormView formView) {
        if (!checkSelectedOne(rows, formView)){
            return Boolean.FALSE;
        }
        List<Long> rowIds = getSelectedRows(rows);
        if (!WfPermUtils.isMyDelegateUser(rowIds.get(0), RequestContext.get().getCurrUserId())){
            formView.showTipNotification(ResManager
                .loadKDString("您不是委托的创建人，无权操作。", "WorkflowDelegateSettingListPlugin_9", "bos-wf-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * A null or empty selection gets the standard no-row tip. More than one row gets a tip naming
     * the count, for example three selected rows show "[3]".
     */
    private static boolean checkSelectedOne(ListSelectedRowCollection rows, IFormView formView){
        // 无行选中
        if (rows == null || rows.isEmpty()){
            StandardTips.view(formView).notSelectRow();
            return false;
        }
        // 选择多行
        if (rows.size() > 1) {
            formView.showTipNotification(String.format(
                    ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。",
                            "WorkflowTCDataPlugin_2", "bos-wf-formplugin"), rows.size()));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Only rejects a null or empty selection; any count above zero passes. The tip text differs
     * from the one in checkSelectedOne.
     */
    private static boolean checkSelected(ListSelectedRowCollection rows, IFormView formView){
        if (null == rows || rows.size() == 0) {
            formView.showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Shows no tip. It returns false only when the user is neither a participant in nor a
     * coordinator of the given tasks.
     */
    public static boolean checkIsTaskParticipantsOrCoordinate(List<Long> taskIds) { 
    	if(!WfPermUtils.isTaskParticipant(taskIds, RequestContext.get().getCurrUserId()) && 
    			!WfPermUtils.isTaskCoordinates(taskIds, RequestContext.get().getCurrUserId())) {
    		return Boolean.FALSE;
    	}
    	return Boolean.TRUE;
    }
    
    /**
     * A null or empty selection returns true without a query. An empty settings list also leaves
     * ret true. The batch and transfer checks scan every task, but circulate, convert and cancel
     * look only at the first entry.
     */
    public static boolean checkDisableButtonForSpecialScene(ListSelectedRowCollection rows, IFormView formView,
            String clickKey) {
        if (rows != null && rows.size() > 0) {
            boolean ret = true;
            List<Long> taskIds = getSelectedRows(rows);
            List<Map<String, Object>> dataList = WfPermUtils.isCanClickButtonForSpecialScene(taskIds);
            if (dataList != null && dataList.size() > 0) {
                if (BTNBATCHAPPROVE.equalsIgnoreCase(clickKey) && checkBatchOperation(dataList, BTNBATCHAPPROVE)) {
                    ret = Boolean.FALSE;
                } else if (BTNBATCHREJECT.equalsIgnoreCase(clickKey) && checkBatchOperation(dataList, BTNBATCHREJECT)) {
                    ret = Boolean.FALSE;
                } else if (BTNTRANSFER.equalsIgnoreCase(clickKey) && checkTransfer(dataList)) {
                    ret = Boolean.FALSE;
                } else if (BTNCIRCULATED.equalsIgnoreCase(clickKey) || CIRCULATELOG.equalsIgnoreCase(clickKey)) {
                    // An empty control setting returns true at once and skips the tip below.
                    String control = (String)dataList.get(0).get(CONTROL);
                    if (WfUtils.isEmpty(control)) {
                        return Boolean.TRUE;
                    }
                    Map<String, Object> controlMap = SerializationUtils.fromJsonString(control, Map.class);
                    // Circulate is allowed only when the JSON value is the string "true" in any
                    // case. A missing value denies it.
                    if (!"true".equalsIgnoreCase((String)controlMap.get(CIRCULATE))) {
                        ret = Boolean.FALSE;
                    }
                } else if (BTNCONVERT.equalsIgnoreCase(clickKey) || BTNCANCEL.equalsIgnoreCase(clickKey)) {
                    String processtype = (String)dataList.get(0).get(PROCESSTYPE);
                    // Convert and cancel need a process type of BizFlow, ignoring case; a null
                    // type denies them.
                    if (!"BizFlow".equalsIgnoreCase(processtype)) {
                        ret = Boolean.FALSE;
                    }
                }
            }

            // Every denied branch ends here with one generic no-permission tip.
            if (!ret) {
                formView.showTipNotification(
                        String.format(ResManager.loadKDString("您没有该操作的权限。",
                                "WorkflowTCDataPlugin_48", "bos-wf-formplugin"), rows.size()));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns true, meaning denied, as soon as any task's relevant flag is not "1". Example:
     * batchop "1-0" with btnbatchreject gives reject flag "0", so find becomes true and the button
     * is refused. Tasks with an empty batchop are skipped.
     */
    private static boolean checkBatchOperation(List<Map<String, Object>> dataList, String type) {
        boolean find = false;
        for (Map<String, Object> data : dataList) {
            String batchop = (String)data.get(BATCHOP);
            if (!WfUtils.isNotEmpty(batchop)){//可批量操作
                continue;
            }

            // Reads batchop as approve flag and reject flag separated by "-".
            String batchApprove = batchop.split("-")[0];
            String batchReject = batchop.split("-")[1];
                if (!"1".equals(batchReject) && BTNBATCHREJECT.equalsIgnoreCase(type)) {
                    find = true;
                    break;
                }

                if (!"1".equals(batchApprove) && BTNBATCHAPPROVE.equalsIgnoreCase(type)) {
                    find = true;
                    break;
                }

        }
        return find;
    }

    /**
     * Returns true, meaning denied, when any task's control JSON has a transfer value of false.
     */
    private static boolean checkTransfer(List<Map<String, Object>> dataList) {
        boolean find = false;
        for (Map<String, Object> data : dataList) {
            String controlStr = (String)data.get(CONTROL);
            // A row with an empty control sets no switch, so the scan goes on to the next row.
            if (WfUtils.isEmpty(controlStr)) {
                continue;
            }
            // The transfer entry is cast to Boolean and unboxed directly, so the JSON must hold a
            // boolean under that key.
            Map<String, Object> controlMap = SerializationUtils.fromJsonString(controlStr, Map.class);
            if (!((Boolean)controlMap.get("transfer"))) {
                find = true;
                break;
            }
        }
        return find;
    }

}
