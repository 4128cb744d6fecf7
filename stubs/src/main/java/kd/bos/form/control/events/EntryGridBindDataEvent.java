// Stand-in of the host platform (not the real one): a grid asking for rows: data holds pageindex, pagerows, rowcount.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private final Map<String, Object> data;
    private final List<RowDataEntity> rows;

    public EntryGridBindDataEvent(Object source, Map<String, Object> data, List<RowDataEntity> rows) {
        super(source);
        this.data = data;
        this.rows = rows;
    }

    public Map<String, Object> getData() { return data; }
    public List<RowDataEntity> getRows() { return rows; }
}
