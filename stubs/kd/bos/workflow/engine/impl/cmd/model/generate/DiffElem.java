// Stand-in for the workflow engine: an element that differs between a model and the one it
// replaced ("add", "delete" or "modify").
package kd.bos.workflow.engine.impl.cmd.model.generate;

public class DiffElem {

    private String id;
    private String name;
    private String diffType;

    public DiffElem() {
    }

    public DiffElem(String id, String name, String diffType) {
        this.id = id;
        this.name = name;
        this.diffType = diffType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiffType() {
        return diffType;
    }

    @Override
    public String toString() {
        return diffType + " " + id;
    }
}
