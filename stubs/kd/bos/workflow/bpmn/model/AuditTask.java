// Stand-in for the workflow engine: an audit node of a process model: its decisions
// ("decisionOptions"), extension buttons ("extendBtns") and switches (e.g. "allowTransfer").
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public class AuditTask extends Task {

    public AuditTask(Map<String, Object> properties) {
        super(properties);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        Object value = properties.get(key);
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
    }

    public List<DecisionOption> getDecisionOptions() {
        List<DecisionOption> ret = new ArrayList<>();
        for (Map<String, Object> decision : list("decisionOptions")) {
            ret.add(new DecisionOption(decision));
        }
        return ret;
    }

    public List<ExtendBtn> getExtendBtns() {
        List<ExtendBtn> ret = new ArrayList<>();
        for (Map<String, Object> btn : list("extendBtns")) {
            ret.add(new ExtendBtn(btn));
        }
        return ret;
    }

    /**
     * Whether a switch of the node is on (e.g. "allowTransfer", "allowCirculation",
     * "allowCoordinate", "allowAddSign"); off when absent.
     */
    public boolean isSettingOn(String key) {
        return WfStore.bool(properties.get(key));
    }
}
