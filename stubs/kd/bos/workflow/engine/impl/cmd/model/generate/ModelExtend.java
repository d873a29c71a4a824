// Stand-in for the workflow engine: the model made from a JSON, with what differs from the model
// it replaced.
package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.util.List;

public class ModelExtend {

    private final Long modelId;
    private final List<DiffElem> diffElems;

    public ModelExtend(Long modelId, List<DiffElem> diffElems) {
        this.modelId = modelId;
        this.diffElems = diffElems;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Empty for a new model.
     */
    public List<DiffElem> getDiffElems() {
        return diffElems;
    }
}
