// Stand-in for the host platform: a bill's page; its entity is the layout's "entity" or its form id.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter) {
        super(parameter);
    }

    public String getEntityId() {
        return getLayout() != null && getLayout().getString("entity") != null ? getLayout().getString("entity") : getFormId();
    }
}
