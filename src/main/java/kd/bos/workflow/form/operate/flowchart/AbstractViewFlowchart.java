package kd.bos.workflow.form.operate.flowchart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

/**
 * 查看流程图.
 * Opens the flowchart page of a bill's process, of a process instance, or of a process
 * definition, from a parent page.
 */
public class AbstractViewFlowchart {

    // 流程图页面
    public static final String FLOWCHART_FORMID = "wf_viewflowchart";
    private static final String HIPROCINST = "wf_hiprocinst";
    private static final String PROCINSTFIELDS = "businesskey,entitynumber,processdefinitionid";

    private Object billId;

    private String entityName;

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * With a bill: the flowchart of the bill's newest process, else of the definition given, else
     * a tip that the bill has no process. Without a bill: the flowchart of the definition.
     */
    public void showFlowchart(IFormView parent, OpenStyle openStyle, Long procDefId) {
        if (WfUtils.isNotEmpty(billId)) {
            DynamicObject procInst = getNewestProcessInstance();
            if (procInst != null) {
                show(parent, openStyle, procInst);
                return;
            }
            if (WfUtils.isEmpty(procDefId)) {
                parent.showTipNotification(ResManager.loadKDString("该单据没有流程，无法查看流程图。",
                    "AbstractViewFlowchart_1", "bos-wf-formplugin"));
                return;
            }
        }
        FormShowParameter parameter = createParameter(openStyle);
        parameter.setCustomParam("processDefinitionId", procDefId);
        if (WfUtils.isNotEmpty(billId)) {
            parameter.setCustomParam("businessKey", String.valueOf(billId));
            parameter.setCustomParam("entityNumber", entityName);
        }
        ViewFlowchartUtil.showOperatePageForWorkflow(parent, parameter, null);
    }

    /**
     * The flowchart of the process instance; nothing opens without an id (the caller tells the
     * user), and a tip shows when no such instance was ever started.
     */
    public void viewFlowchartWithProcInstId(IFormView parent, OpenStyle openStyle, Long procInstId) {
        if (WfUtils.isEmpty(procInstId)) {
            return;
        }
        DynamicObject[] procInsts = BusinessDataServiceHelper.load(HIPROCINST, PROCINSTFIELDS,
            new QFilter[] {new QFilter("id", "=", procInstId)});
        if (procInsts.length == 0) {
            parent.showTipNotification(String.format(ResManager.loadKDString("流程实例%s不存在，无法查看流程图。",
                "AbstractViewFlowchart_2", "bos-wf-formplugin"), procInstId));
            return;
        }
        show(parent, openStyle, procInsts[0]);
    }

    /**
     * The bill's process instance with the greatest id, the one started last; the entity name,
     * when set, must match too.
     */
    private DynamicObject getNewestProcessInstance() {
        QFilter filter = new QFilter("businesskey", "=", String.valueOf(billId));
        if (WfUtils.isNotEmpty(entityName)) {
            filter.and(new QFilter("entitynumber", "=", entityName));
        }
        DynamicObject newest = null;
        for (DynamicObject procInst : BusinessDataServiceHelper.load(HIPROCINST, PROCINSTFIELDS, new QFilter[] {filter})) {
            if (newest == null || procInst.getLong("id") > newest.getLong("id")) {
                newest = procInst;
            }
        }
        return newest;
    }

    private void show(IFormView parent, OpenStyle openStyle, DynamicObject procInst) {
        FormShowParameter parameter = createParameter(openStyle);
        parameter.setCustomParam("processInstanceId", procInst.getLong("id"));
        parameter.setCustomParam("processDefinitionId", procInst.getLong("processdefinitionid"));
        parameter.setCustomParam("businessKey", procInst.getString("businesskey"));
        parameter.setCustomParam("entityNumber", procInst.getString("entitynumber"));
        ViewFlowchartUtil.showOperatePageForWorkflow(parent, parameter, null);
    }

    /**
     * The flowchart page, shown the way the caller asks (a modal dialog when it does not say).
     */
    private FormShowParameter createParameter(OpenStyle openStyle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FLOWCHART_FORMID);
        parameter.setCaption(ResManager.loadKDString("查看流程图", "AbstractViewFlowchart_3", "bos-wf-formplugin"));
        if (openStyle != null && openStyle.getShowType() != null) {
            parameter.getOpenStyle().setShowType(openStyle.getShowType());
            parameter.getOpenStyle().setTargetKey(openStyle.getTargetKey());
        }
        return parameter;
    }
}
