// Stand-in for the host platform: the rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] ret = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ret[i] = get(i).getPrimaryKeyValue();
        }
        return ret;
    }
}
