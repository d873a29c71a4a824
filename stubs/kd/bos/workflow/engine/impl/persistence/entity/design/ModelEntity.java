// Stand-in for the workflow engine: a process model (a wf_model row).
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.RowEntity;

public class ModelEntity extends RowEntity {

    public ModelEntity(Map<String, Object> row) {
        super(row);
    }

    public String getEntityNumber() {
        return getString("entitynumber");
    }

    public String getName() {
        return WfStore.text(row.get("name")).getLocaleValue();
    }
}
