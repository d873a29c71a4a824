// Stand-in for the workflow engine: how a user relates to tasks, processes and delegations, read
// from the tables: wf_task / wf_hitaskinst (assigneeid, batchop, control, processtype),
// wf_participant / wf_hiparticipant (taskid, userid, type "participant", "coordinate" or
// "transfer"), wf_hiprocinst (starterid), wf_delegate (creatorid).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class WfPermUtils {

    private static boolean hasParticipant(String entity, Long taskId, Long userId, String type) {
        return type == null
            ? WfStore.exists(entity, WfStore.eq("taskid", taskId), WfStore.eq("userid", userId))
            : WfStore.exists(entity, WfStore.eq("taskid", taskId), WfStore.eq("userid", userId), WfStore.eq("type", type));
    }

    /**
     * The running task row, else the handled one.
     */
    private static Map<String, Object> task(Long taskId) {
        Map<String, Object> task = WfStore.find("wf_task", taskId);
        return task != null ? task : WfStore.find("wf_hitaskinst", taskId);
    }

    /**
     * True when the user is assignee or (former) participant of every task; false for no task.
     */
    public static boolean isTaskRelationship(List<Long> taskIds, Long userId) {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return false;
        }
        for (Long taskId : taskIds) {
            Map<String, Object> task = task(taskId);
            boolean related = (task != null && WfStore.eq("assigneeid", userId).test(task))
                || hasParticipant("wf_participant", taskId, userId, null)
                || hasParticipant("wf_hiparticipant", taskId, userId, null);
            if (!related) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the user started the process instance (or the process of the task) with this id.
     */
    public static boolean isProcessStartUser(Long id, Long userId) {
        Map<String, Object> procInst = WfStore.find("wf_hiprocinst", id);
        if (procInst == null && task(id) != null) {
            procInst = WfStore.find("wf_hiprocinst", task(id).get("processinstanceid"));
        }
        return procInst != null && WfStore.eq("starterid", userId).test(procInst);
    }

    /**
     * Whether the user passed the task on to another user.
     */
    public static boolean isTaskTransfer(Long taskId, Long userId) {
        return hasParticipant("wf_hiparticipant", taskId, userId, "transfer");
    }

    /**
     * True when the user is a participant of every running task; false for no task.
     */
    public static boolean isTaskParticipant(List<Long> taskIds, Long userId) {
        return all(taskIds, userId, "participant");
    }

    /**
     * True when the user is a coordinator of every running task; false for no task.
     */
    public static boolean isTaskCoordinates(List<Long> taskIds, Long userId) {
        return all(taskIds, userId, "coordinate");
    }

    private static boolean all(List<Long> taskIds, Long userId, String type) {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return false;
        }
        for (Long taskId : taskIds) {
            if (!hasParticipant("wf_participant", taskId, userId, type)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTaskAssignee(Long taskId, Long userId) {
        Map<String, Object> task = task(taskId);
        return task != null && WfStore.eq("assigneeid", userId).test(task);
    }

    /**
     * Whether the user created the delegation (a wf_delegate row).
     */
    public static boolean isMyDelegateUser(Long delegateId, Long userId) {
        Map<String, Object> delegate = WfStore.find("wf_delegate", delegateId);
        return delegate != null && WfStore.eq("creatorid", userId).test(delegate);
    }

    /**
     * For each task found: its id, batchop ("approve-reject" flags, "1" allows), control (JSON of
     * the node's switches) and processtype.
     */
    public static List<Map<String, Object>> isCanClickButtonForSpecialScene(List<Long> taskIds) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (Long taskId : taskIds) {
            Map<String, Object> task = task(taskId);
            if (task != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", taskId);
                for (String key : new String[] {"batchop", "control", "processtype"}) {
                    data.put(key, WfStore.str(task.get(key)));
                }
                ret.add(data);
            }
        }
        return ret;
    }
}
