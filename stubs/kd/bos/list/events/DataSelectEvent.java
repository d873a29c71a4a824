// Stand-in for the host platform: before a field's data list opens; listeners set how it opens.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;

/**
 * Holds a data select's multiple flag, selected values and close callback, unset until set.
 */
public class DataSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean multiple;
    private List<Object> selectedValues;
    private CloseCallBack closeCallBack;

    public DataSelectEvent(Object source) {
        super(source);
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public List<Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
