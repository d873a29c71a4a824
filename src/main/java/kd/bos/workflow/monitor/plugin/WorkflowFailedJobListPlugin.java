/*
 * List plugin that lets users delete or handle failed workflow jobs selected in the list. Both
 * actions first check a specific permission on wf_failedjob for the current user under the app id
 * taken from the view. A denied check shows a tip and writes an operation-log entry. Delete goes
 * through a Yes/No confirmation whose callback checks the permission again before deleting. Handle
 * runs at once and reports how many jobs succeeded or failed. After either action the list is
 * reloaded and the selection cleared, and each row click disables both buttons when the view shows
 * the archive database.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowListPlugin;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.service.archive.ArchiveFormService;

/**
 * 异常待办任务管控.
 */
public class WorkflowFailedJobListPlugin extends AbstractWorkflowListPlugin {
    private static final String BTN_DELETE = "btndelete";
    private static final String BTN_HANDLE = "btnhandle";
    /**
     * Id attached to the delete confirmation, which confirmCallBack uses to tell it apart from
     * callbacks handled by the superclass.
     */
    private static final String CALLBACKID_DELETE = "delete";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys other than the two buttons go to the superclass.
        switch (key){
            case BTN_DELETE:
                showConfirmDelete();
                break;
            case BTN_HANDLE:
                handleFailedJob();
                break;
            default:
                super.itemClick(evt);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Checked again on every row click, so the enabled state of both buttons follows the
        // database the view currently shows.
        boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(getView());
		if (isArchiveDB){
            getView().setEnable(false, BTN_DELETE, BTN_HANDLE);
        } else {
            getView().setEnable(true, BTN_DELETE, BTN_HANDLE);
        }
    }

    /**
     * 删除前显示确认页面.
     */
    private void showConfirmDelete(){
        // The app id is used both for the permission check and for the log entry.
        String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
        // The request's user id is parsed to a long. On denial the method returns before the
        // selection is looked at.
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),appId,
                "wf_failedjob","4715e1f1000000ac")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有异常待办任务删除的权限。",
                    "WorkflowFailedJobListPlugin_6", "bos-wf-formplugin"));
            WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("删除","WorkflowFailedJobListPlugin_9","bos-wf-formplugin"),
                    ResManager.loadKDString("越权访问:无“异常待办任务”的“删除”权限，请联系管理员","WorkflowFailedJobListPlugin_11", "bos-wf-formplugin"),appId);
            return;
        }
        // The confirmation appears only when at least one row is selected, and the actual delete
        // waits for confirmCallBack.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && !rows.isEmpty()){
            this.getView().showConfirm(ResManager.loadKDString("确认删除选中的记录？",
                    "WorkflowFailedJobListPlugin_1", "bos-wf-formplugin"),
                    MessageBoxOptions.YesNo ,new ConfirmCallBackListener(CALLBACKID_DELETE));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！",
                    "WorkflowFailedJobListPlugin_2", "bos-wf-formplugin"));
        }
    }

    /**
     * 处理异常待办任务.
     */
    private void handleFailedJob(){
        String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
        // Checks a different permission item from the one used for delete.
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),appId,"wf_failedjob","018JWO8RKN3U")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有异常待办任务处理的权限。",
                    "WorkflowFailedJobListPlugin_7", "bos-wf-formplugin"));
            WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("处理","WorkflowFailedJobListPlugin_10","bos-wf-formplugin"),
                    ResManager.loadKDString("越权访问:无“异常待办任务”的“处理”权限，请联系管理员","WorkflowFailedJobListPlugin_12", "bos-wf-formplugin"),appId);
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (null != rows && !rows.isEmpty()){
            // Collects the primary key of each selected row as a job id.
            List<Long> jobIds = new ArrayList<>();
            for (ListSelectedRow row : rows){
                jobIds.add((Long) row.getPrimaryKeyValue());
            }
            HandleFailedJobResult ret = getRuntimeService().handleFailedJobs(jobIds);
            // There are three outcomes: every job succeeded, every job failed (the reason is
            // shown), or a mix. For example, with 5 jobs selected, 3 successes and 2 failures give
            // a tip showing both counts, and the log entry records the same text.
            if (ret.getSuccessed() == jobIds.size()){
                this.getView().showSuccessNotification(ResManager.loadKDString("处理成功。",
                        "WorkflowFailedJobListPlugin_3", "bos-wf-formplugin"));
                WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("处理","WorkflowFailedJobListPlugin_10","bos-wf-formplugin"),
                        ResManager.loadKDString("处理成功。","WorkflowFailedJobListPlugin_3", "bos-wf-formplugin"),appId);
            } else if (ret.getFailed() == jobIds.size()){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("处理失败！%s ",
                        "WorkflowFailedJobListPlugin_4", "bos-wf-formplugin"),ret.getReason()));
                WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("处理","WorkflowFailedJobListPlugin_10","bos-wf-formplugin"),
                        ResManager.loadKDString("处理失败。","WorkflowFailedJobListPlugin_13","bos-wf-formplugin"),appId);
            }else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("处理成功 %1$s 条，失败 %2$s 条。",
                        "WorkflowFailedJobListPlugin_5", "bos-wf-formplugin"),ret.getSuccessed(),ret.getFailed()));
                WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("处理","WorkflowFailedJobListPlugin_10","bos-wf-formplugin")
                        ,String.format(ResManager.loadKDString("处理成功 %1$s 条，失败 %2$s 条。",
                            "WorkflowFailedJobListPlugin_5", "bos-wf-formplugin"),ret.getSuccessed(),ret.getFailed()),appId);
            }
            // Runs whatever the outcome, so the list shows each job's state after handling.
            refresh();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录！",
                    "WorkflowFailedJobListPlugin_2", "bos-wf-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any result other than Yes, including No, ends the callback with no action.
        if (!MessageBoxResult.Yes.equals(evt.getResult())){
            return;
        }
        if (CALLBACKID_DELETE.equals(evt.getCallBackId())){
            // The delete permission is checked again when the user answers, so deletion runs only
            // if the check passes both before and after the confirmation.
            String appId = ProcessInstancePluginUtil.getPermissionAppId(this.getView());
            if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),appId,
                    "wf_failedjob","4715e1f1000000ac")){
                this.getView().showTipNotification(ResManager.loadKDString("您没有异常待办任务删除的权限。",
                        "WorkflowFailedJobListPlugin_6", "bos-wf-formplugin"));
                WfUtils.addLogByAppId("wf_failedjob",ResManager.loadKDString("删除","WorkflowFailedJobListPlugin_9","bos-wf-formplugin"),
                        ResManager.loadKDString("越权访问:无“异常待办任务”的“删除”权限，请联系管理员","WorkflowFailedJobListPlugin_11", "bos-wf-formplugin"),appId);
                return;
            }
            deleteFailedJob();
        } else {
            // Confirmations with other callback ids are left to the superclass.
            super.confirmCallBack(evt);
        }
    }

    /**
     * 删除异常待办任务
     */
    private void deleteFailedJob(){
        // Reads the selection as it stands when the user confirms. The ids and the permission app
        // id are passed to deleteFailedJobs, and success is reported once that call returns.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> jobIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            jobIds.add((Long) row.getPrimaryKeyValue());
        }
        getRuntimeService().deleteFailedJobs(jobIds, ProcessInstancePluginUtil.getPermissionAppId(this.getView()));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "WorkflowFailedJobListPlugin_8", "bos-wf-formplugin"));
        refresh();
    }

    /**
     * Reloads the billlistap list control and clears the selection, so the next action does not
     * pick up ids of rows that were just deleted or handled.
     */
    private void refresh(){
        ((BillList) this.getControl("billlistap")).refresh();
        ((IListView) this.getView()).clearSelection();
    }
}
