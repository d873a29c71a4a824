// Stand-in for the host platform: the data of a page, header values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String key);

    Object getValue(String key, int row);

    /**
     * On an entry field, sets the entry's focused row.
     */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /**
     * Between beginInit and endInit, setValue fires no property change.
     */
    void beginInit();

    void endInit();
}
