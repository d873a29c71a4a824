// Stand-in for the workflow engine: a task, running (a wf_task row) or handled (a wf_hitaskinst row).
package kd.bos.workflow.engine.task;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.RowEntity;

public class TaskInfo extends RowEntity {

    public TaskInfo(Map<String, Object> row) {
        super(row);
    }

    public String getName() {
        return WfStore.text(row.get("name")).getLocaleValue();
    }

    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    /**
     * The id of the task's node in the process.
     */
    public String getTaskDefinitionKey() {
        return getString("taskdefinitionkey");
    }

    public Long getExecutionId() {
        return getLong("executionid");
    }

    public String getBusinessKey() {
        return getString("businesskey");
    }

    public String getEntityNumber() {
        return getString("entitynumber");
    }

    public ILocaleString getEntityName() {
        return WfStore.text(row.get("entityname"));
    }

    public String getBillNo() {
        return getString("billno");
    }

    public ILocaleString getSubject() {
        return WfStore.text(row.get("subject"));
    }

    public Long getAssigneeId() {
        return getLong("assigneeid");
    }

    public Long getStarterId() {
        return getLong("starterid");
    }

    /**
     * The row's start name, else the name of the starter user.
     */
    public ILocaleString getStartName() {
        Object name = row.get("startname");
        return WfUtils.isNotEmpty(name) ? WfStore.text(name) : WfUtils.findUserName(getStarterId());
    }

    public Long getParentTaskId() {
        return getLong("parenttaskid");
    }

    public String getMobileFormKey() {
        return getString("mobileformkey");
    }

    /**
     * Null while the task waits to be handled.
     */
    public Date getEndTime() {
        return getDate("endtime");
    }

    /**
     * A task is suspended when its suspensionstate is 2.
     */
    public boolean isSuspended() {
        return "2".equals(getString("suspensionstate"));
    }
}
