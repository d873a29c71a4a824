package kd.bos.workflow.design.plugin;

/**
 * 流程设计器页面插件标识.
 * Marks the plug-in that drives a workflow designer page, so that code working on the page
 * (e.g. the GPT designer actions) finds it among the page's plug-ins.
 */
public interface IWorkflowDesigner {
}
