// Stand-in for the workflow engine: coordination of tasks. A user invited to coordinate a task has
// a wf_participant row of type "coordinate" (and a wf_hiparticipant one); the reply is a
// wf_hicomment row of type "coordinate". An invitation without a reply is pending.
package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class CoordinateRecordUtil {

    /**
     * Whether the running task has a wf_participant row of the user with this type.
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        return WfStore.exists("wf_participant", WfStore.eq("taskid", taskId), WfStore.eq("userid", userId),
            WfStore.eq("type", type));
    }

    /**
     * Whether the task has a wf_hiparticipant row of the user with this type.
     */
    public static boolean isHiparticipant(Long taskId, String userId, String type) {
        return WfStore.exists("wf_hiparticipant", WfStore.eq("taskid", taskId), WfStore.eq("userid", userId),
            WfStore.eq("type", type));
    }

    /**
     * Whether the user left a wf_hicomment row of this type on the task.
     */
    public static boolean hasComment(Long taskId, String userId, String type) {
        return WfStore.exists("wf_hicomment", WfStore.eq("taskid", taskId), WfStore.eq("userid", userId),
            WfStore.eq("type", type));
    }

    /**
     * Whether the user replied to a coordination of the task.
     */
    public static boolean isCoordinateRecord(Long taskId, String userId) {
        return hasComment(taskId, userId, "coordinate");
    }

    /**
     * Whether some coordinator of the task has not replied yet.
     */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        for (Map<String, Object> row : WfStore.select("wf_participant", WfStore.eq("taskid", taskId),
            WfStore.eq("type", "coordinate"))) {
            if (!isCoordinateRecord(taskId, WfStore.str(row.get("userid")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user passed the task on to another user.
     */
    public static Boolean isTransfered(Long taskId, String userId) {
        return isHiparticipant(taskId, userId, "transfer");
    }

    /**
     * User id to "participant", or to "coordinate" for a coordinator who has not replied yet.
     */
    public static Map<Long, String> getParticipantsByTaskId(Long taskId) {
        Map<Long, String> ret = new HashMap<>();
        for (Map<String, Object> row : WfStore.select("wf_participant", WfStore.eq("taskid", taskId))) {
            Long userId = WfStore.toLong(row.get("userid"));
            String type = WfStore.str(row.get("type"));
            if ("participant".equals(type)) {
                ret.put(userId, type);
            } else if ("coordinate".equals(type) && !ret.containsKey(userId)
                && !isCoordinateRecord(taskId, String.valueOf(userId))) {
                ret.put(userId, type);
            }
        }
        return ret;
    }
}
