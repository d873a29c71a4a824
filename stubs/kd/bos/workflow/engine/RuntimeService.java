// Stand-in for the workflow engine: running processes (wf_execution) and failed jobs (wf_failedjob).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public class RuntimeService {

    /**
     * The running process instance: the wf_execution row with this id that is not a child
     * execution (no processinstanceid, or its own); null otherwise.
     */
    public ExecutionEntity getProcessInstance(Long processInstanceId) {
        Map<String, Object> row = WfStore.find("wf_execution", processInstanceId);
        Object ownProcessInstanceId = row == null ? null : row.get("processinstanceid");
        if (row == null || ownProcessInstanceId != null && !WfStore.eq("id", ownProcessInstanceId).test(row)) {
            return null;
        }
        return new ExecutionEntity(row);
    }

    /**
     * Handles (runs again, which removes) each id that is a wf_failedjob row; an id that is not one
     * fails, and the reason names those ids.
     */
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        List<Long> missing = new ArrayList<>();
        int successed = 0;
        for (Long jobId : jobIds) {
            if (WfStore.delete("wf_failedjob", WfStore.eq("id", jobId)) > 0) {
                successed++;
            } else {
                missing.add(jobId);
            }
        }
        String reason = missing.isEmpty() ? ""
            : ResManager.loadKDString("异常待办任务不存在：%s", "RuntimeService_1", "bos-wf-engine", missing);
        return new HandleFailedJobResult(successed, missing.size(), reason);
    }

    /**
     * Removes the wf_failedjob rows with these ids.
     */
    public void deleteFailedJobs(List<Long> jobIds, String appId) {
        for (Long jobId : jobIds) {
            WfStore.delete("wf_failedjob", WfStore.eq("id", jobId));
        }
    }

    /**
     * The starter takes the process back: its tasks, participants and executions go, and the
     * history records it ended with delete reason "withdraw". Gives the success text.
     */
    public String withdrawProcessInstance(Long processInstanceId) {
        Map<String, Object> procInst = WfStore.find("wf_hiprocinst", processInstanceId);
        if (procInst == null || getProcessInstance(processInstanceId) == null) {
            throw new WFObjectNotFoundException(ResManager.loadKDString("流程实例不存在或已结束。", "RuntimeService_2",
                "bos-wf-engine"));
        }
        if (!WfStore.eq("starterid", RequestContext.get().getUserId()).test(procInst)) {
            throw new WFBizException(ResManager.loadKDString("只有流程发起人可以撤回流程。", "RuntimeService_3", "bos-wf-engine"));
        }
        endProcessInstance(processInstanceId, "withdraw");
        return ResManager.loadKDString("撤回成功。", "RuntimeService_4", "bos-wf-engine");
    }

    /**
     * Ends the process instance: removes its running tasks with their participants and its
     * executions, and sets the history's end time and delete reason.
     */
    public void endProcessInstance(Long processInstanceId, String deleteReason) {
        for (Map<String, Object> task : WfStore.select("wf_task", WfStore.eq("processinstanceid", processInstanceId))) {
            WfStore.delete("wf_participant", WfStore.eq("taskid", task.get("id")));
        }
        WfStore.delete("wf_task", WfStore.eq("processinstanceid", processInstanceId));
        WfStore.delete("wf_execution", WfStore.eq("processinstanceid", processInstanceId));
        WfStore.delete("wf_execution", WfStore.eq("id", processInstanceId));
        Map<String, Object> procInst = WfStore.find("wf_hiprocinst", processInstanceId);
        if (procInst != null) {
            procInst.put("endtime", new Date());
            procInst.put("deletereason", deleteReason);
        }
    }
}
