// Stand-in for the workflow engine: the engine's services over the store.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;

public class WorkflowServiceImpl implements WorkflowService {

    private final TaskService taskService = new TaskService();
    private final RuntimeService runtimeService = new RuntimeService();
    private final HistoryService historyService = new HistoryService();
    private final RepositoryService repositoryService = new RepositoryService();

    @Override
    public TaskService getTaskService() {
        return taskService;
    }

    @Override
    public RuntimeService getRuntimeService() {
        return runtimeService;
    }

    @Override
    public HistoryService getHistoryService() {
        return historyService;
    }

    @Override
    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
