package kd.bos.workflow.component;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 流程设计器控件.
 */
public class WorkflowDesigner extends Control {

    /**
     * Asks the client's designer to load a model: queues the command "loadData" with the
     * designer page's form id and the open parameters (e.g. "modelId" and, for a regenerated
     * model, its "diffElements").
     */
    public void loadData(String formId, Map<String, Object> params) {
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("action", "loadData");
        command.put("key", getKey());
        command.put("formId", formId);
        command.put("params", params);
        getView().getActionResult().add(command);
    }
}
