package kd.bos.workflow.design.plugin;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流列表插件基类.
 * Gives the list plug-ins of the workflow pages the engine's runtime service. Toolbar items and
 * confirm callbacks that a subclass does not handle itself go on to the list plug-in's own
 * handling through super.
 */
public abstract class AbstractWorkflowListPlugin extends AbstractListPlugin {

    public RuntimeService getRuntimeService() {
        return ServiceFactory.getService(WorkflowService.class).getRuntimeService();
    }
}
