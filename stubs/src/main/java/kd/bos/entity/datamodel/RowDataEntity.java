// Stand-in of the host platform (not the real one): an entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public RowDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    public int getRowIndex() { return rowIndex; }
}
