// Stand-in of the host platform (not the real one): one changed value: the object (header or row), row index, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    /** -1 for a header field. */
    public int getRowIndex() { return rowIndex; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }
}
