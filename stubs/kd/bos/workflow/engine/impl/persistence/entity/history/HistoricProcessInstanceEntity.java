// Stand-in for the workflow engine: a process instance as the history keeps it (a wf_hiprocinst row).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.RowEntity;

public class HistoricProcessInstanceEntity extends RowEntity {

    public HistoricProcessInstanceEntity(Map<String, Object> row) {
        super(row);
    }

    /**
     * Null while the process runs.
     */
    public Date getEndTime() {
        return getDate("endtime");
    }

    /**
     * Empty for a process that ended normally; names the cause otherwise (e.g. "terminate end event").
     */
    public String getDeleteReason() {
        return getString("deletereason");
    }

    public String getBusinessKey() {
        return getString("businesskey");
    }

    public String getEntityNumber() {
        return getString("entitynumber");
    }

    public Long getStarterId() {
        return getLong("starterid");
    }

    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }
}
