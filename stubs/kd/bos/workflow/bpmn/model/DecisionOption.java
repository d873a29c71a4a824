// Stand-in for the workflow engine: a decision of an audit node ({"number", "name", "auditType"
// ("approve", "reject", "terminate" or "forceReject"), "default"}).
package kd.bos.workflow.bpmn.model;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class DecisionOption {

    private final Map<String, Object> properties;

    public DecisionOption(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getNumber() {
        return WfStore.str(properties.get("number"));
    }

    public String getName() {
        return WfStore.text(properties.get("name")).getLocaleValue();
    }

    public String getAuditType() {
        return WfStore.str(properties.get("auditType"));
    }
}
