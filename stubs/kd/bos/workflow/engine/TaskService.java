// Stand-in for the workflow engine: tasks. Running tasks are wf_task rows with their wf_participant
// rows (type participant, coordinate, circulation, or addsignafter for a user who handles it next);
// a handled task is a wf_hitaskinst row (endtime, handlestate) with wf_hiparticipant and
// wf_hicomment rows (taskid, userid, type, message, time).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public class TaskService {

    private static final String PROJECT = "bos-wf-engine";
    private static final String ADDSIGNAFTER = "addsignafter";

    private static String userId() {
        return RequestContext.get().getUserId();
    }

    /**
     * The running task with this id, else the handled one, else null.
     */
    public TaskInfo getTaskInfo(Long taskId) {
        Map<String, Object> row = WfStore.find("wf_task", taskId);
        row = row != null ? row : WfStore.find("wf_hitaskinst", taskId);
        return row == null ? null : new TaskInfo(row);
    }

    private Map<String, Object> runningTask(Long taskId) {
        Map<String, Object> task = WfStore.find("wf_task", taskId);
        if (task == null) {
            throw new WFObjectNotFoundException(ResManager.loadKDString("任务不存在，可能已被处理：%s", "TaskService_1", PROJECT, taskId));
        }
        return task;
    }

    /**
     * What a page of this type needs to know about the task the user opens: whether it exists
     * (running or handled), the task, its node, whether the user is only its coordinator and
     * whether it was force-rejected (column forcereject).
     */
    public TaskHandleContext getTaskHandleContext(Long taskId, Long userId, String type) {
        TaskHandleContext context = new TaskHandleContext();
        context.setTaskId(taskId);
        context.setUserId(userId);
        context.setType(type);
        TaskInfo task = getTaskInfo(taskId);
        if (task == null) {
            context.setTaskNotExistReason(TaskHandleContext.REASON_NOTEXIST);
            return context;
        }
        String user = String.valueOf(userId);
        context.setTaskExist(Boolean.TRUE);
        context.setTask(task);
        context.setFlowElement(new RepositoryService().getFlowElement(task.getProcessDefinitionId(), task.getTaskDefinitionKey()));
        context.setForceRejectTask(WfStore.bool(task.get("forcereject")));
        context.setTaskCoordinate(task.getEndTime() == null && CoordinateRecordUtil.isParticipant(taskId, user, "coordinate")
            && !CoordinateRecordUtil.isParticipant(taskId, user, "participant"));
        return context;
    }

    /**
     * The task node with this id in the process definition (that of the instance when none is
     * given); for a node the model lacks, a Task named as the instance's task of that node; else null.
     */
    public Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId, Long processDefinitionId, String actId) {
        Long definitionId = processDefinitionId;
        if (definitionId == null && WfStore.find("wf_hiprocinst", processInstanceId) != null) {
            definitionId = WfStore.toLong(WfStore.find("wf_hiprocinst", processInstanceId).get("processdefinitionid"));
        }
        FlowElement element = new RepositoryService().getFlowElement(definitionId, actId);
        if (element instanceof Task) {
            return (Task) element;
        }
        QFilter[] filters = {WfStore.eq("processinstanceid", processInstanceId), WfStore.eq("taskdefinitionkey", actId)};
        List<Map<String, Object>> tasks = WfStore.select("wf_task", filters);
        tasks.addAll(WfStore.select("wf_hitaskinst", filters));
        if (tasks.isEmpty()) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        node.put("id", actId);
        node.put("name", tasks.get(0).get("name"));
        node.put("type", "UserTask");
        return new Task(node);
    }

    /**
     * id, username and avatar of the user; an empty map for an unknown user.
     */
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        Map<String, Object> info = TaskUtils.getUserInfo(userId);
        return info == null ? new HashMap<String, Object>() : info;
    }

    /**
     * The running task, which the current user handles as its participant and which is not suspended.
     */
    private Map<String, Object> handlerTask(Long taskId) {
        Map<String, Object> task = runningTask(taskId);
        if (new TaskInfo(task).isSuspended()) {
            throw new WFBizException(ResManager.loadKDString("任务已挂起，不能处理。", "TaskService_2", PROJECT));
        }
        if (!CoordinateRecordUtil.isParticipant(taskId, userId(), "participant")) {
            throw new WFBizException(ResManager.loadKDString("您不是任务的参与人，不能处理。", "TaskService_11", PROJECT));
        }
        return task;
    }

    /**
     * The running task, to which the current user is invited to coordinate and has not replied.
     */
    private Map<String, Object> coordinatorTask(Long taskId) {
        Map<String, Object> task = runningTask(taskId);
        if (!CoordinateRecordUtil.isParticipant(taskId, userId(), "coordinate")) {
            throw new WFBizException(ResManager.loadKDString("您没有待处理的%s任务。", "TaskService_12", PROJECT,
                WfConfigurationUtil.getCoordinateName()));
        }
        return task;
    }

    /**
     * The filters of the current user's rows of this type on the task.
     */
    private static QFilter[] own(Long taskId, String type) {
        return new QFilter[] {WfStore.eq("taskid", taskId), WfStore.eq("userid", userId()), WfStore.eq("type", type)};
    }

    private static void addParticipant(String table, Object taskId, Object userId, String type) {
        Map<String, Object> participant = new HashMap<>();
        participant.put("taskid", taskId);
        participant.put("userid", userId);
        participant.put("type", type);
        WfStore.insert(table, participant);
    }

    private static Map<String, Object> comment(String type, Object message) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("type", type);
        comment.put("message", message);
        return comment;
    }

    /**
     * The current user, a participant, handles the running task with the decision in params (auditNumber,
     * auditName, auditType, auditMessage, dynType, terminal): a comment is kept and the task moves
     * to the history. A "terminate" decision ends the whole process ("terminate end event"); a
     * rejectNodeId starts that node's task again for the user who last handled it.
     */
    public void updateBillAndComplete(Long taskId, String operation, Map<String, Object> params) {
        Map<String, Object> task = handlerTask(taskId);
        String auditType = WfStore.str(params.get("auditType"));
        Map<String, Object> comment = new HashMap<>(params);
        comment.put("type", WfUtils.isEmpty(auditType) ? "approve" : auditType);
        comment.put("message", params.get("auditMessage"));
        addComment(task, comment);
        complete(task, WfUtils.isEmpty(auditType) ? "approve" : auditType);
        if ("terminate".equals(auditType)) {
            new RuntimeService().endProcessInstance(WfStore.toLong(task.get("processinstanceid")),
                "terminate end event (" + task.get("taskdefinitionkey") + ")");
        }
        Object rejectNodeId = params.get("rejectNodeId");
        List<Map<String, Object>> handled = rejectNodeId == null ? new ArrayList<>() : WfStore.select("wf_hitaskinst",
            WfStore.eq("processinstanceid", task.get("processinstanceid")), WfStore.eq("taskdefinitionkey", rejectNodeId),
            new QFilter("endtime", "is not null", null));
        if (!handled.isEmpty()) {
            Map<String, Object> last = handled.get(handled.size() - 1);
            Map<String, Object> again = new HashMap<>(last);
            again.keySet().removeAll(Arrays.asList("id", "endtime", "handlestate", "assigneeid"));
            again.put("createdate", new Date());
            WfStore.insert("wf_task", again);
            addParticipant("wf_participant", again.get("id"), last.get("assigneeid"), "participant");
        }
    }

    private void addComment(Map<String, Object> task, Map<String, Object> comment) {
        comment.put("taskid", task.get("id"));
        comment.put("processinstanceid", task.get("processinstanceid"));
        comment.put("userid", userId());
        comment.put("time", new Date());
        comment.remove("id");
        WfStore.insert("wf_hicomment", comment);
    }

    /**
     * Moves the running task to the history as handled by the current user; an approval goes on
     * instead to the users signed in after the current one ("addsignafter"), who become its participants.
     */
    private void complete(Map<String, Object> task, String handleState) {
        Object taskId = task.get("id");
        if (!CoordinateRecordUtil.isHiparticipant(WfStore.toLong(taskId), userId(), "participant")) {
            addParticipant("wf_hiparticipant", taskId, userId(), "participant");
        }
        List<Map<String, Object>> signers = WfStore.select("wf_participant", WfStore.eq("taskid", taskId), WfStore.eq("type", ADDSIGNAFTER));
        if ("approve".equals(handleState) && !signers.isEmpty()) {
            WfStore.delete("wf_participant", WfStore.eq("taskid", taskId), WfStore.eq("type", "participant"));
            signers.forEach(row -> row.put("type", "participant"));
            return;
        }
        Map<String, Object> history = WfStore.find("wf_hitaskinst", taskId);
        if (history == null) {
            history = WfStore.insert("wf_hitaskinst", new HashMap<>(task));
        }
        history.put("endtime", new Date());
        history.put("handlestate", handleState);
        history.put("assigneeid", userId());
        WfStore.delete("wf_task", WfStore.eq("id", taskId));
        WfStore.delete("wf_participant", WfStore.eq("taskid", taskId));
    }

    /**
     * The current user, a participant, passes the running task to another user, who becomes its
     * participant in the user's place; the user is kept as having transferred it, with a comment.
     */
    public void transferTask(Long taskId, Long userId, String opinion) {
        Map<String, Object> task = handlerTask(taskId);
        for (Map<String, Object> row : WfStore.select("wf_participant", own(taskId, "participant"))) {
            row.put("userid", userId);
            row.remove("readtime");
        }
        addParticipant("wf_hiparticipant", taskId, userId(), "transfer");
        addComment(task, comment("transfer", opinion));
    }

    /**
     * Sends the running task to the users to read ("circulation" rows), with a comment.
     */
    public void circulateTask(Long taskId, List<Long> userIds, String opinion) {
        Map<String, Object> task = runningTask(taskId);
        for (Long userId : userIds) {
            addParticipant("wf_participant", taskId, userId, "circulation");
        }
        addComment(task, comment("circulation", opinion));
    }

    /**
     * The current user, a participant, invites the users to coordinate the running task.
     */
    public void coordinateTask(Long taskId, List<Long> userIds) {
        handlerTask(taskId);
        inviteCoordinators(taskId, userIds);
    }

    private static void inviteCoordinators(Long taskId, List<Long> userIds) {
        for (Long userId : userIds) {
            addParticipant("wf_participant", taskId, userId, "coordinate");
            addParticipant("wf_hiparticipant", taskId, userId, "coordinate");
        }
    }

    /**
     * The current user replies to the coordination of the running task: the invitation is answered
     * with a "coordinate" comment.
     */
    public void coordinateReply(Long taskId, String opinion) {
        Map<String, Object> task = coordinatorTask(taskId);
        WfStore.delete("wf_participant", own(taskId, "coordinate"));
        addComment(task, comment("coordinate", opinion));
    }

    /**
     * The current user passes the coordination of the running task on to the users.
     */
    public void coordinateTransfer(Long taskId, List<Long> userIds) {
        coordinatorTask(taskId);
        WfStore.delete("wf_participant", own(taskId, "coordinate"));
        addParticipant("wf_hiparticipant", taskId, userId(), "transfer");
        inviteCoordinators(taskId, userIds);
    }

    /**
     * The current user, a participant, signs the users into the running task: before ("1"), they
     * become its participants and the user handles it after them; after ("2"), they handle it after
     * the user approves it.
     */
    public void addSign(Long taskId, List<Long> userIds, String signType) {
        handlerTask(taskId);
        boolean before = "1".equals(signType);
        if (before) {
            for (Map<String, Object> row : WfStore.select("wf_participant", own(taskId, "participant"))) {
                row.put("type", ADDSIGNAFTER);
            }
        }
        for (Long userId : userIds) {
            addParticipant("wf_participant", taskId, userId, before ? "participant" : ADDSIGNAFTER);
        }
    }

    /**
     * The current user takes back the reply to a coordination of the running task, which is then
     * pending again. Gives the success text.
     */
    public String taskCoordinateWithdraw(Long taskId) {
        runningTask(taskId);
        QFilter[] reply = own(taskId, "coordinate");
        if (WfStore.delete("wf_hicomment", reply) == 0) {
            throw new WFBizException(ResManager.loadKDString("没有可撤回的%s记录。", "TaskService_3", PROJECT,
                WfConfigurationUtil.getCoordinateName()));
        }
        if (!WfStore.exists("wf_participant", reply)) {
            addParticipant("wf_participant", taskId, userId(), "coordinate");
        }
        return ResManager.loadKDString("撤回成功。", "TaskService_4", PROJECT);
    }

    /**
     * The current user takes back a task they handled while its process runs: the tasks created
     * since are removed, the task runs again with the user as participant and the user's comments
     * on it go. Gives the success text.
     */
    public String withdrawTask(Long taskId) {
        Map<String, Object> history = WfStore.find("wf_hitaskinst", taskId);
        if (history == null || WfStore.find("wf_task", taskId) != null || history.get("endtime") == null) {
            throw new WFObjectNotFoundException(ResManager.loadKDString("没有可撤回的已处理任务：%s", "TaskService_5", PROJECT, taskId));
        }
        Long processInstanceId = WfStore.toLong(history.get("processinstanceid"));
        if (!WfStore.eq("assigneeid", userId()).test(history) || new RuntimeService().getProcessInstance(processInstanceId) == null) {
            throw new WFBizException(ResManager.loadKDString("只能在流程结束前撤回自己处理的任务。", "TaskService_6", PROJECT));
        }
        Date endTime = WfStore.date(history.get("endtime"));
        for (Map<String, Object> later : WfStore.select("wf_task", WfStore.eq("processinstanceid", processInstanceId))) {
            Date created = WfStore.date(later.get("createdate"));
            if (created == null || !created.before(endTime)) {
                WfStore.delete("wf_participant", WfStore.eq("taskid", later.get("id")));
                WfStore.delete("wf_hitaskinst", WfStore.eq("id", later.get("id")));
                WfStore.delete("wf_task", WfStore.eq("id", later.get("id")));
            }
        }
        Map<String, Object> task = new HashMap<>(history);
        task.remove("endtime");
        task.remove("handlestate");
        WfStore.insert("wf_task", task);
        history.remove("endtime");
        history.remove("handlestate");
        addParticipant("wf_participant", taskId, userId(), "participant");
        WfStore.delete("wf_hicomment", WfStore.eq("taskid", taskId), WfStore.eq("userid", userId()));
        return ResManager.loadKDString("撤回成功。", "TaskService_4", PROJECT);
    }

    /**
     * The nodes the task can be rejected to: the other nodes already handled in its process, in
     * the order handled, each once ({nodeId, nodeName, userId, userName}).
     */
    public List<Map<String, Object>> getRejectNodes(Long taskId) {
        TaskInfo task = getTaskInfo(taskId);
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        if (task == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> handled = WfStore.select("wf_hitaskinst",
            WfStore.eq("processinstanceid", task.getProcessInstanceId()), new QFilter("endtime", "is not null", null));
        handled.sort((a, b) -> WfStore.date(a.get("endtime")).compareTo(WfStore.date(b.get("endtime"))));
        for (Map<String, Object> row : handled) {
            String nodeId = WfStore.str(row.get("taskdefinitionkey"));
            if (nodeId != null && !nodeId.equals(task.getTaskDefinitionKey()) && !nodes.containsKey(nodeId)) {
                Map<String, Object> node = new HashMap<>();
                node.put("nodeId", nodeId);
                node.put("nodeName", new TaskInfo(row).getName());
                node.put("userId", WfStore.toLong(row.get("assigneeid")));
                node.put("userName", WfUtils.findUserName(WfStore.toLong(row.get("assigneeid"))).getLocaleValue());
                nodes.put(nodeId, node);
            }
        }
        return new ArrayList<>(nodes.values());
    }

    /**
     * The process's starter reminds the handlers of its running tasks. "query" only lists them; any other
     * type also writes a wf_operationlog row per handler (type "reminder"). The result has
     * "message" ("" when all went well, the reason otherwise), "procInstId", "allUserIdList",
     * "allUserName", "validUserName", "displayTask", and per handler id a row map
     * (returnDataUserId, returnDataUserName, avatar, taskid, nodename).
     */
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString message, String opType) {
        Map<String, Object> ret = new LinkedHashMap<>();
        Map<String, Object> procInst = WfStore.find("wf_hiprocinst", processInstanceId);
        boolean starter = procInst != null && WfStore.eq("starterid", userId()).test(procInst);
        List<Long> userIds = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringBuilder taskNames = new StringBuilder();
        for (Map<String, Object> task : WfStore.select("wf_task", WfStore.eq("processinstanceid", processInstanceId))) {
            TaskInfo info = new TaskInfo(task);
            taskNames.append(taskNames.length() == 0 ? "" : ",").append(info.getName());
            for (Map<String, Object> row : WfStore.select("wf_participant", WfStore.eq("taskid", task.get("id")),
                WfStore.eq("type", "participant"))) {
                Long userId = WfStore.toLong(row.get("userid"));
                if (!starter || userIds.contains(userId)) {
                    continue;
                }
                userIds.add(userId);
                String name = WfUtils.findUserName(userId).getLocaleValue();
                names.append(names.length() == 0 ? "" : ",").append(name);
                Map<String, Object> user = new HashMap<>();
                user.put("returnDataUserId", String.valueOf(userId));
                user.put("returnDataUserName", name);
                user.put("avatar", getUserInfosByUserId(userId).get("avatar"));
                user.put("taskid", info.getId());
                user.put("nodename", info.getName());
                ret.put(String.valueOf(userId), user);
                if (!"query".equals(opType)) {
                    Map<String, Object> log = new HashMap<>();
                    log.put("businesskey", procInst.get("businesskey"));
                    log.put("processinstanceid", processInstanceId);
                    log.put("taskid", info.getId());
                    log.put("type", "reminder");
                    log.put("ownerid", userId());
                    log.put("owner", WfUtils.findUserName(WfStore.toLong(userId())).getLocaleValue());
                    log.put("assigneeid", userId);
                    log.put("assignee", name);
                    log.put("opinion", message == null ? "" : message.getLocaleValue());
                    log.put("createdate", new Date());
                    WfStore.insert("wf_operationlog", log);
                }
            }
        }
        String reason = "";
        if (!starter) {
            reason = ResManager.loadKDString("只有流程发起人可以%s。", "TaskService_7", PROJECT, WfConfigurationUtil.getUrgeName());
        } else if (userIds.isEmpty()) {
            reason = ResManager.loadKDString("没有可%s的任务。", "TaskService_8", PROJECT, WfConfigurationUtil.getUrgeName());
        }
        ret.put("message", reason);
        ret.put("procInstId", processInstanceId);
        ret.put("allUserIdList", userIds);
        ret.put("allUserName", names.toString());
        ret.put("validUserName", names.toString());
        ret.put("displayTask", taskNames.toString());
        return ret;
    }

    /**
     * The feedback rows (wf_feedback: businesskey, creatorid, feedbackmsg, createdate) of the bill,
     * oldest first, each with id and creatorid as text and the creator's username and avatar.
     */
    public List<Map<String, Object>> getFeedbacks(String businessKey) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (Map<String, Object> row : WfStore.select("wf_feedback", WfStore.eq("businesskey", businessKey))) {
            Map<String, Object> feedback = new HashMap<>(row);
            Map<String, Object> user = getUserInfosByUserId(WfStore.toLong(row.get("creatorid")));
            feedback.put("id", WfStore.str(row.get("id")));
            feedback.put("creatorid", WfStore.str(row.get("creatorid")));
            feedback.put("username", user.get("username"));
            feedback.put("avatar", user.get("avatar"));
            ret.add(feedback);
        }
        return ret;
    }

    /**
     * Adds a feedback row of the current user to the bill.
     */
    public void addFeedback(String businessKey, String message) {
        Map<String, Object> row = new HashMap<>();
        row.put("businesskey", businessKey);
        row.put("creatorid", WfStore.toLong(userId()));
        row.put("feedbackmsg", message);
        row.put("createdate", new Date());
        WfStore.insert("wf_feedback", row);
    }

    /**
     * Removes a feedback row; only its creator may.
     */
    public void deleteFeedback(Long feedbackId) {
        Map<String, Object> row = WfStore.find("wf_feedback", feedbackId);
        if (row == null) {
            throw new WFObjectNotFoundException(ResManager.loadKDString("附加说明不存在：%s", "TaskService_9", PROJECT, feedbackId));
        }
        if (!WfStore.eq("creatorid", userId()).test(row)) {
            throw new WFBizException(ResManager.loadKDString("只能撤回自己添加的附加说明。", "TaskService_10", PROJECT));
        }
        WfStore.delete("wf_feedback", WfStore.eq("id", feedbackId));
    }

    /**
     * Sets the time the user first read the task (readtime of the user's wf_participant rows).
     */
    public void recordReadTime(Long taskId, Long userId) {
        for (Map<String, Object> row : WfStore.select("wf_participant", WfStore.eq("taskid", taskId), WfStore.eq("userid", userId))) {
            if (row.get("readtime") == null) {
                row.put("readtime", new Date());
            }
        }
    }

    /**
     * Marks the user's workflow message read: the wf_message row (id, userid, readstate, readtime)
     * with this id gets readstate "1" and, the first time, its readtime; another user's is left alone.
     */
    public void recordMessageReadTime(Long msgId, Long userId) {
        Map<String, Object> row = WfStore.find("wf_message", msgId);
        if (row != null && WfStore.eq("userid", userId).test(row)) {
            row.put("readstate", "1");
            if (row.get("readtime") == null) {
                row.put("readtime", new Date());
            }
        }
    }
}
