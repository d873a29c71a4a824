// Stand-in for the workflow engine: an entity read from one row of the store.
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.WfStore;

public abstract class RowEntity {

    protected final Map<String, Object> row;

    protected RowEntity(Map<String, Object> row) {
        this.row = row;
    }

    public Long getId() {
        return WfStore.toLong(row.get("id"));
    }

    /**
     * Any column of the row, by its name.
     */
    public Object get(String column) {
        return row.get(column);
    }

    protected Long getLong(String column) {
        return WfStore.toLong(row.get(column));
    }

    protected String getString(String column) {
        return WfStore.str(row.get(column));
    }

    protected Date getDate(String column) {
        return WfStore.date(row.get(column));
    }
}
