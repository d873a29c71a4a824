// Stand-in for the workflow engine: what a page needs to know about the task a user opens
// (made by TaskService.getTaskHandleContext).
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.task.TaskInfo;

public class TaskHandleContext {

    /**
     * The reason given when the task is neither running nor handled.
     */
    public static final String REASON_NOTEXIST = "taskNotExistReason_notExist";

    private Long taskId;
    private Long userId;
    private String type;
    private Boolean pcShow = Boolean.FALSE;
    private Boolean taskExist = Boolean.FALSE;
    private String taskNotExistReason;
    private TaskInfo task;
    private FlowElement flowElement;
    private Boolean taskCoordinate = Boolean.FALSE;
    private Boolean forceRejectTask = Boolean.FALSE;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * The page type: "toHandle", "handled", "toApply" or "applyed".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getPcShow() {
        return pcShow;
    }

    public void setPcShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Boolean getTaskExist() {
        return taskExist;
    }

    public void setTaskExist(Boolean taskExist) {
        this.taskExist = taskExist;
    }

    public String getTaskNotExistReason() {
        return taskNotExistReason;
    }

    public void setTaskNotExistReason(String taskNotExistReason) {
        this.taskNotExistReason = taskNotExistReason;
    }

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    /**
     * The task's node in its process model; null when the model lacks it.
     */
    public FlowElement getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(FlowElement flowElement) {
        this.flowElement = flowElement;
    }

    /**
     * Whether the user takes part in the running task only as a coordinator.
     */
    public Boolean getTaskCoordinate() {
        return taskCoordinate;
    }

    public void setTaskCoordinate(Boolean taskCoordinate) {
        this.taskCoordinate = taskCoordinate;
    }

    public Boolean getForceRejectTask() {
        return forceRejectTask;
    }

    public void setForceRejectTask(Boolean forceRejectTask) {
        this.forceRejectTask = forceRejectTask;
    }
}
