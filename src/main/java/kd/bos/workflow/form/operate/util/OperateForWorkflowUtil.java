package kd.bos.workflow.form.operate.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 单据、列表上工作流操作的工具方法.
 */
public class OperateForWorkflowUtil {

    // 审批记录页面
    public static final String APPROVALRECORD_FORMID = "wf_approvalrecord";
    private static final String HIPROCINST = "wf_hiprocinst";

    private OperateForWorkflowUtil() {
    }

    /**
     * The row the operation works on: on a list the one row picked (null for none or several,
     * which would leave it open which bill is meant); on any other page the primary key of its
     * data (null while it is not saved).
     */
    public static Object getSelectedRowId(IFormView view) {
        if (view instanceof IListView) {
            ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
            return rows != null && rows.size() == 1 ? rows.get(0).getPrimaryKeyValue() : null;
        }
        if (view == null || view.getModel() == null || view.getModel().getDataEntity() == null) {
            return null;
        }
        Object pk = view.getModel().getDataEntity().getPkValue();
        return WfUtils.isEmpty(pk) ? null : pk;
    }

    /**
     * The id of the bill that has the process. Without entityName and billIdField the selected row
     * is the bill itself; with both, the row of entityName with the selected id names the bill in
     * its field billIdField (a base data value by its primary key), and null comes back when that
     * field is empty. Only one of the two, or no such row, is a bad configuration and throws.
     */
    public static Object getRealBillId(Object selectedRowId, String entityName, String billIdField) {
        if (WfUtils.isEmpty(entityName) && WfUtils.isEmpty(billIdField)) {
            return selectedRowId;
        }
        if (WfUtils.isEmpty(entityName) || WfUtils.isEmpty(billIdField)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("entityName和billIdField须同时配置。",
                "OperateForWorkflowUtil_1", "bos-wf-formplugin"));
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(selectedRowId, entityName);
        if (row == null) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("%1$s中不存在id为%2$s的数据。",
                "OperateForWorkflowUtil_2", "bos-wf-formplugin"), entityName, selectedRowId));
        }
        Object billId = row.get(billIdField);
        if (billId instanceof DynamicObject) {
            billId = ((DynamicObject) billId).getPkValue();
        }
        return WfUtils.isEmpty(billId) ? null : billId;
    }

    /**
     * The approval record page of the bill, or null when no process was ever started for it.
     * Processes are looked up by the business key alone, because with entityName configured the
     * page's entity is not the bill's; the record page gets the bill's entity from its process,
     * and the page's entity only when the process has none.
     */
    public static FormShowParameter getApprovalRecordOpParameter(String businessKey, String entityNumber,
                                                                 IFormView view) {
        if (WfUtils.isEmpty(businessKey)) {
            return null;
        }
        DynamicObject[] procInsts = BusinessDataServiceHelper.load(HIPROCINST, "businesskey,entitynumber",
            new QFilter[] {new QFilter("businesskey", "=", businessKey)});
        if (procInsts == null || procInsts.length == 0) {
            return null;
        }
        String procEntityNumber = procInsts[0].getString("entitynumber");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(APPROVALRECORD_FORMID);
        parameter.setCaption(ResManager.loadKDString("审批记录", "OperateForWorkflowUtil_3", "bos-wf-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("businessKey", businessKey);
        parameter.setCustomParam("entityNumber", WfUtils.isEmpty(procEntityNumber) ? entityNumber : procEntityNumber);
        if (view != null && view.getFormShowParameter() != null) {
            parameter.setAppId(view.getFormShowParameter().getAppId());
        }
        return parameter;
    }
}
