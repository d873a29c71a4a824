// Stand-in for the host platform: a user field; showDataSelect opens the user list (bos_user) as
// a child page, with what the data select listeners set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;

public class UserEdit extends Control {

    private final List<Consumer<DataSelectEvent>> dataSelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean mustInput;

    public void addDataSelectEventListener(Consumer<DataSelectEvent> listener) {
        dataSelectListeners.add(listener);
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void showDataSelect() {
        DataSelectEvent event = new DataSelectEvent(this);
        for (Consumer<DataSelectEvent> listener : dataSelectListeners) {
            listener.accept(event);
        }
        Host.openList(getView(), "bos_user", qFilters, event);
    }
}
