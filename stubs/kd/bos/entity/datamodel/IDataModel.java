// Stand-in of the platform: the data model of an opened form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value);

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);
}
