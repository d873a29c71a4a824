// Stand-in for the host platform: a page listing the rows of an entity's table (the layout's
// "entity" or the form id), with the rows the user picked.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class ListView extends FormView implements IListView {

    private final String entity;
    private final List<QFilter> filters;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter, String entity, List<QFilter> filters) {
        super(parameter);
        this.entity = entity != null ? entity
            : getLayout() != null && getLayout().getString("entity") != null ? getLayout().getString("entity") : getFormId();
        this.filters = filters == null ? new ArrayList<>() : filters;
        load();
    }

    private void load() {
        rows.clear();
        // All of the store's rows for the entity are read and filtered in memory on every load,
        // whereas the platform's list would run a database query with these filters.
        for (Map<String, Object> row : DataStore.rows(entity)) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass = pass && filter.test(row);
            }
            if (pass) {
                rows.add(row);
            }
        }
    }

    public String getEntityTypeId() {
        return entity;
    }

    public void refresh() {
        load();
        addAction("refresh", "rows", rows.size());
    }

    /**
     * Picks the row with this id; an id the list does not show is refused.
     */
    public void select(Object pk) {
        for (Map<String, Object> row : rows) {
            Object id = row.get("id");
            if (id != null && id.toString().equals(pk.toString())) {
                selectedRows.add(new ListSelectedRow(id instanceof Number ? (Object) ((Number) id).longValue() : id));
                return;
            }
        }
        throw new IllegalArgumentException("the list " + entity + " shows no row " + pk);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        addAction("clearSelection");
    }
}
