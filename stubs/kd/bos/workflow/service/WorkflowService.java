// Stand-in for the workflow engine: the engine's services, got from ServiceFactory.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;

public interface WorkflowService {

    TaskService getTaskService();

    RuntimeService getRuntimeService();

    HistoryService getHistoryService();

    RepositoryService getRepositoryService();
}
