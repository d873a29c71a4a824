// Stand-in for the workflow engine: an extension button of an audit node ({"operationNumber",
// "btnName", "displayType" ("pc", "mobile" or empty for both), "btnImgUrl"}).
package kd.bos.workflow.bpmn.model;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class ExtendBtn {

    private final Map<String, Object> properties;

    public ExtendBtn(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getOperationNumber() {
        return WfStore.str(properties.get("operationNumber"));
    }

    public String getBtnName() {
        return WfStore.text(properties.get("btnName")).getLocaleValue();
    }

    public String getDisplayType() {
        return WfStore.str(properties.get("displayType"));
    }

    public String getBtnImgUrl() {
        return WfStore.str(properties.get("btnImgUrl"));
    }
}
