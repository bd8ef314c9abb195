/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void beginInit();

    void endInit();

    String getChangeDesc();

    MainEntityType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void updateEntryCache(DynamicObjectCollection entryEntity);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    void setValue(String key, Object value, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    void updateCache();

    Object getValue(String key, int row);

    void batchCreateNewEntryRow(String entryKey, int count);

    void batchInsertEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);
}
