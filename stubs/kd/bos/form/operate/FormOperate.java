// Stand-in for the host platform: an operation of a form, named in its layout's "operations".
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class FormOperate {

    private IFormView view;
    private Map<String, Object> parameter;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public OperationResult invoke() {
        return invokeOperation();
    }

    protected abstract OperationResult invokeOperation();
}
