/*
 * Handles the confirm and cancel buttons of a mobile opinion dialog that an approval page opens
 * with custom parameters. When auditType is anything other than terminate, confirm builds a
 * parameter map from those parameters and the typed opinion, completes the task through the
 * workflow task service, and returns "success" to the parent. For terminate it returns the raw
 * opinion text so the parent submits it. Cancel returns "cancel" except for terminate, and both
 * buttons end by closing the dialog.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 移动端审批意见（wf_approvalopiniondet_mob）：终止时把意见返回审批页面由其提交，其他决策在此提交任务
 */
public class ApprovalOpinionMobPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
    private static final String OPINION = "opinion";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK, BTNCANCEL);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();

        if (BTNOK.equals(ctrl.getKey())) {
            confirm();
        } else if (BTNCANCEL.equals(ctrl.getKey())) {
            // 终止取消时不返回数据，审批页面不提交
            if (!"terminate".equals(this.getView().getFormShowParameter().getCustomParam("auditType"))) {
                this.getView().returnDataToParent("cancel");
            }
            this.getView().close();
        }
    }

    private void confirm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object opinion = this.getModel().getValue(OPINION);
        if (!"terminate".equals(customParams.get("auditType"))) {
            // 决策：名称_and_编码_and_类型
            Map<String, Object> mapParams = new HashMap<>();
            // The decision parameter is split on "_and_" and index 0 is taken, e.g.
            // "Agree_and_A01_and_approve" gives the name "Agree"; number and type come from their
            // own parameters.
            mapParams.put("auditName", ((String) customParams.get("decision")).split("_and_")[0]);
            mapParams.put("auditNumber", customParams.get("auditNumber"));
            mapParams.put("auditType", customParams.get("auditType"));
            mapParams.put("auditMessage", opinion);
            // 驳回到下一节点数据的第一个节点
            Map<String, Object> nextNodeMap = (Map<String, Object>) customParams.get("getNextNodeMap");
            // A missing getNextNodeMap or nextNodeMapList, or an empty list, leaves rejectNodeId
            // unset, so the task is completed without a reject target.
            List<Map<String, Object>> nextNodeMapList = null == nextNodeMap ? null : (List<Map<String, Object>>) nextNodeMap.get("nextNodeMapList");
            if (null != nextNodeMapList && !nextNodeMapList.isEmpty()) {
                mapParams.put("rejectNodeId", nextNodeMapList.get(0).get("nodeId"));
            }
            try {
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                // taskid arrives as a string and is parsed with Long.valueOf; a KDBizException
                // stops here before anything is returned to the parent.
                wfService.getTaskService().updateBillAndComplete(Long.valueOf((String) customParams.get("taskid")), null, mapParams);
            } catch (KDBizException e) {
                // 提交失败时页面保留
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            // After a successful completion the parent receives "success" instead of the opinion
            // text.
            opinion = "success";
        }
        this.getView().returnDataToParent(opinion);
        this.getView().close();
    }
}
