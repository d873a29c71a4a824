// Stand-in for the workflow engine: the history of processes and tasks.
package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;

public class HistoryService {

    /**
     * The wf_hiprocinst row with this id, or null.
     */
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        Map<String, Object> row = WfStore.find("wf_hiprocinst", processInstanceId);
        return row == null ? null : new HistoricProcessInstanceEntity(row);
    }

    /**
     * The wf_hitaskinst row with this id, or null.
     */
    public TaskInfo getHistoricTaskInstance(Long taskId) {
        Map<String, Object> row = WfStore.find("wf_hitaskinst", taskId);
        return row == null ? null : new TaskInfo(row);
    }
}
