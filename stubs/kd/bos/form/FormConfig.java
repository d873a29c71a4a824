// Stand-in for the host platform: the configuration of a form, from its layout.
package kd.bos.form;

public class FormConfig {

    private String modelType;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
