// Stand-in for the workflow engine: the history of processes and tasks.
package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class HistoryService {

    /**
     * The wf_hiprocinst row with this id, or null.
     */
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        Map<String, Object> row = WfStore.find("wf_hiprocinst", processInstanceId);
        return row == null ? null : new HistoricProcessInstanceEntity(row);
    }
}
