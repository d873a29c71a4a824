// Stand-in for the workflow engine: an element of a process model, read from one element map of
// the model ({"id", "name", "type", ...settings}).
package kd.bos.workflow.bpmn.model;

import java.util.Collections;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class FlowElement {

    protected final Map<String, Object> properties;

    public FlowElement(Map<String, Object> properties) {
        this.properties = properties == null ? Collections.<String, Object>emptyMap() : properties;
    }

    /**
     * An AuditTask for type "AuditTask", a Task for another type ending in "Task", else a FlowElement.
     */
    public static FlowElement create(Map<String, Object> properties) {
        String type = WfStore.str(properties.get("type"));
        if ("AuditTask".equals(type)) {
            return new AuditTask(properties);
        }
        return type != null && type.endsWith("Task") ? new Task(properties) : new FlowElement(properties);
    }

    public String getId() {
        return WfStore.str(properties.get("id"));
    }

    public String getName() {
        return WfStore.text(properties.get("name")).getLocaleValue();
    }

    public String getType() {
        return WfStore.str(properties.get("type"));
    }

    /**
     * A setting of the element, by its key.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
