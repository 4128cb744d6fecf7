// Stand-in of the host platform (not the real one): the data model of a view: header values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    void setItemValueByID(String key, Object pk);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean all);
    EntityType getDataEntityType();
    IDataEntityProperty getProperty(String key);
    DynamicObjectCollection getEntryEntity(String key);
    DynamicObject getEntryRowEntity(String key, int row);
    int getEntryCurrentRowIndex(String key);
    void setEntryCurrentRowIndex(String key, int row);
    int createNewEntryRow(String key);
    int[] batchCreateNewEntryRow(String key, int count);
    void deleteEntryRow(String key, int row);
    void deleteEntryData(String key);
    void setDataChanged(boolean changed);
    void updateEntryCache(DynamicObjectCollection rows);
}
