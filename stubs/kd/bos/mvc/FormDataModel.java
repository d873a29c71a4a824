// Stand-in for the host platform: the data model of a page, built from its layout's fields and
// entries; setValue fires propertyChanged to the page's plug-ins unless between beginInit and endInit.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Holds a page's data as one header object, with "id" and each non-entry field, plus one row list
 * per entry, laid out from the entity type's fields. Unknown keys other than "id" throw; entry
 * fields default to the focused row, 0 unless set, or -1 when empty. setValue wraps plain
 * multilingual text values in a LocaleString and, outside beginInit/endInit, reports a changed
 * value with its old value to the listener. New entry rows get null fields and their indexes are
 * returned.
 */
public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> changeListener;
    private boolean initializing;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("id", null);
        if (type != null) {
            for (IDataEntityProperty field : type.getAllFields().values()) {
                if (field.getParent() instanceof EntryType) {
                    entries.putIfAbsent(field.getParent().getName(), new DynamicObjectCollection());
                } else {
                    header.put(field.getName(), null);
                }
            }
        }
        this.dataEntity = new DynamicObject(header);
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty field = type == null ? null : type.getAllFields().get(key);
        if (field == null && !"id".equals(key)) {
            throw new IllegalArgumentException("no field " + key + " on this page");
        }
        return field;
    }

    private String entryOf(IDataEntityProperty field) {
        return field != null && field.getParent() instanceof EntryType ? field.getParent().getName() : null;
    }

    private DynamicObject holder(IDataEntityProperty field, int row) {
        String entry = entryOf(field);
        return entry == null ? dataEntity : getEntryRowEntity(entry, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        IDataEntityProperty field = field(key);
        String entry = entryOf(field);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(field(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty field = field(key);
        String entry = entryOf(field);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty field = field(key);
        if (field instanceof MuliLangTextProp && value != null && !(value instanceof ILocaleString)) {
            value = value instanceof Map ? LocaleString.fromMap((Map<String, ?>) value) : new LocaleString(value.toString());
        }
        DynamicObject holder = holder(field, row);
        Object oldValue = holder.get(key);
        holder.set(key, value);
        if (!initializing && field != null && !Objects.equals(oldValue, value)) {
            changeListener.accept(new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(oldValue)}));
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] ret = new int[count];
        for (int i = 0; i < count; i++) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty field : type.getAllFields().values()) {
                if (entryKey.equals(entryOf(field))) {
                    values.put(field.getName(), null);
                }
            }
            ret[i] = rows.size();
            rows.add(new DynamicObject(values));
        }
        return ret;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = entries.get(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " on this page");
        }
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = focusRows.get(entryKey);
        return row == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
