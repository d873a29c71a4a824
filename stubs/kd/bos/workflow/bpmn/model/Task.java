// Stand-in for the workflow engine: a task node of a process model.
package kd.bos.workflow.bpmn.model;

import java.util.Map;

public class Task extends FlowElement {

    public Task(Map<String, Object> properties) {
        super(properties);
    }
}
