/*
 * Opens the approval record page for the one row selected in a list or bill view. It rejects
 * mobile model types, then reads entityName and billIdField from the operation parameters and
 * resolves the selected row to a bill id through OperateForWorkflowUtil. From that id it builds
 * the page parameter and shows the page through ViewFlowchartUtil. Each failed check shows a
 * notification and stops early, and invokeOperation returns null on every path.
 */
package kd.bos.workflow.form.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.form.operate.util.OperateForWorkflowUtil;

/**
 * 查看审批记录操作.
 */
public class ViewApprovalRecordOp extends FormOperate {

    @Override
    protected OperationResult invokeOperation() {
        IFormView view = this.getView();
        String modelType = getView().getFormShowParameter().getFormConfig().getModelType();
        // The four mobile model types are matched case-insensitively; they get a 3000 ms tip and
        // no page is opened.
        if ("mobilebase".equalsIgnoreCase(modelType) || "mobilebill".equalsIgnoreCase(modelType)
            || "mobileform".equalsIgnoreCase(modelType) || "mobilelist".equalsIgnoreCase(modelType)) {
            view.showTipNotification(
                ResManager.loadKDString("移动端不支持查看审批记录操作。", "ViewApprovalRecordOp_4", "bos-wf-formplugin"), 3000);
            return null;
        }
        String entityName = (String)this.getParameter().get("entityName");

        String billIdField = (String)this.getParameter().get("billIdField");
        Object selectedRowId = OperateForWorkflowUtil.getSelectedRowId(view);
        if (null == selectedRowId) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ViewApprovalRecordOp_0", "bos-wf-formplugin"),
                3000);
            return null;
        }
        Object businessKey = null;

        String entityNumber = null;
        // The entity number stays null for views that are neither ListView nor BillView. Any
        // exception from these lookups is shown as a configuration error carrying the exception
        // message.
        try {
            // 获取单据编码
            if (view instanceof ListView) {
                entityNumber = ((ListView)view).getEntityTypeId();
            } else if (view instanceof BillView) {
                entityNumber = ((BillView)view).getEntityId();
            }

            businessKey = OperateForWorkflowUtil.getRealBillId(selectedRowId, entityName, billIdField);
        } catch (Exception e) {
            view.showErrorNotification(String
                .format(ResManager.loadKDString("\"查看审批记录\"操作配置异常：%s", "ViewApprovalRecordOp_1", "bos-wf-formplugin"), e.getMessage()));
            return null;
        }
        // A null business key means the configured bill id field held no value for the selected
        // row.
        if (null == businessKey) {
            view.showErrorNotification(
                ResManager.loadKDString("单据id字段数据为空，请检查配置。", "ViewApprovalRecordOp_2", "bos-wf-formplugin"));
            return null;
        }
        FormShowParameter parameter =
            OperateForWorkflowUtil.getApprovalRecordOpParameter(businessKey.toString(), entityNumber, view);
        // A null parameter means the bill has no approval record, so this is reported as a tip
        // rather than an error.
        if (null == parameter) {
            view.showTipNotification(
                ResManager.loadKDString("该单据没有流程审批记录。", "ViewApprovalRecordOp_3", "bos-wf-formplugin"));
            return null;
        }
        ViewFlowchartUtil.showOperatePageForWorkflow(view, parameter, null);
        return null;
    }

}
