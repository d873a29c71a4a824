// Stand-in for the host platform: the grid of a list page.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    /**
     * Reloads the list's rows from the store.
     */
    public void refresh() {
        ((ListView) getView()).refresh();
    }
}
