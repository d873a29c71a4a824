// Stand-in for the workflow engine: a running execution (a wf_execution row).
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.RowEntity;

public class ExecutionEntity extends RowEntity {

    public ExecutionEntity(Map<String, Object> row) {
        super(row);
    }

    /**
     * The process instance the execution belongs to; its own id for a process instance.
     */
    public Long getProcessInstanceId() {
        Long id = getLong("processinstanceid");
        return id == null ? getId() : id;
    }

    public String getBusinessKey() {
        return getString("businesskey");
    }

    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }
}
