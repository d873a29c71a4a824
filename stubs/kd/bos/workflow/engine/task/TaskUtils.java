// Stand-in for the workflow engine: task and user helpers over the store.
package kd.bos.workflow.engine.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class TaskUtils {

    /**
     * id, username and avatar ("" when none) of the bos_user row; null for an unknown user.
     */
    public static Map<String, Object> getUserInfo(Long userId) {
        Map<String, Object> user = WfStore.find("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        info.put("username", WfStore.text(user.get("name")).getLocaleValue());
        info.put("avatar", user.get("avatar") == null ? "" : user.get("avatar").toString());
        return info;
    }

    /**
     * Whether the running task is suspended; false for a task that is not running.
     */
    public static boolean isTaskSuspended(Long taskId) {
        Map<String, Object> task = WfStore.find("wf_task", taskId);
        return task != null && new TaskInfo(task).isSuspended();
    }
}
