package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流表单插件基类.
 * Gives the form plug-ins of the workflow pages the engine's services. Each call asks the
 * service factory again, so a plug-in keeps no engine state of its own between events.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected WorkflowService getWorkflowService() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    public TaskService getTaskService() {
        return getWorkflowService().getTaskService();
    }

    public RuntimeService getRuntimeService() {
        return getWorkflowService().getRuntimeService();
    }

    public HistoryService getHistoryService() {
        return getWorkflowService().getHistoryService();
    }

    public RepositoryService getRepositoryService() {
        return getWorkflowService().getRepositoryService();
    }
}
