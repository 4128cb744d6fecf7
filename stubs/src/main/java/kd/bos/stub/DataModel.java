// Stand-in of the host platform (not the real one): the data model of a FormView; value changes fire propertyChanged.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

public class DataModel implements IDataModel {
    private final FormView view;
    private final EntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, EntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** The field name a key stands for: x for the key x_id of a basedata x. */
    private static String name(EntityType t, String key) {
        if (t.getProperty(key) == null && key.endsWith("_id")) {
            IDataEntityProperty p = t.getProperty(key.substring(0, key.length() - 3));
            if (p instanceof FieldProp && ((FieldProp) p).isBasedata()) {
                return p.getName();
            }
        }
        return key;
    }

    /** The header or entry type holding the key; null when none does. */
    private EntityType owner(String key) {
        if (type.getProperty(name(type, key)) != null) {
            return type;
        }
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && t.getProperty(name(t, key)) != null) {
                return t;
            }
        }
        return null;
    }

    private EntityType ownerOf(String key) {
        EntityType t = owner(key);
        if (t == null) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        return t;
    }

    /** Row of a field of type t: -1 on the header, else the given row or the entry's current row. */
    private int rowOf(EntityType t, int row) {
        return t == type ? -1 : row >= 0 ? row : getEntryCurrentRowIndex(t.getName());
    }

    private DynamicObject target(EntityType t, int row) {
        return t == type ? data : getEntryRowEntity(t.getName(), row);
    }

    @Override public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        EntityType t = ownerOf(key);
        DynamicObject o = target(t, rowOf(t, row));
        return o == null ? null : o.get(key);
    }

    @Override public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        EntityType t = ownerOf(key);
        String name = name(t, key);
        int r = rowOf(t, row);
        DynamicObject o = target(t, r);
        if (o == null) {
            throw new IndexOutOfBoundsException("no row " + r + " of " + t.getName() + " for " + key);
        }
        Object old = o.get(name);
        o.set(name, value);
        Object now = o.get(name);
        if (!same(old, now)) {
            ChangeData cd = new ChangeData(o, r, old, now);
            view.firePropertyChanged(new PropertyChangedArgs(t.getProperty(name), new ChangeData[]{cd}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            return a == b || !Long.valueOf(0L).equals(pa) && Objects.equals(pa, ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override public void setItemValueByID(String key, Object pk) { setValue(key, pk); }
    @Override public DynamicObject getDataEntity() { return data; }
    /**
     * all is ignored here, unlike the platform model, which with true also loads the entry rows
     * not yet paged in.
     */
    @Override public DynamicObject getDataEntity(boolean all) { return data; }
    @Override public EntityType getDataEntityType() { return type; }

    @Override
    public IDataEntityProperty getProperty(String key) {
        EntityType t = owner(key);
        return t == null ? null : t.getProperty(name(t, key));
    }

    /** The rows of an entry; a nested entry's rows are those of its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        EntityType t = type.getAllEntities().get(key);
        if (t == null || t == type) {
            throw new IllegalArgumentException("no entry " + key + " in " + type.getName());
        }
        EntityType p = t.getParent();
        DynamicObject holder = p == type ? data : target(p, rowOf(p, -1));
        return holder == null ? new DynamicObjectCollection(t) : holder.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row set last (0 at first), within the rows; -1 when the entry is empty. */
    @Override
    public int getEntryCurrentRowIndex(String key) {
        Integer r = currentRows.get(key);
        return Math.min(r == null ? 0 : r, getEntryEntity(key).size() - 1);
    }

    @Override public void setEntryCurrentRowIndex(String key, int row) { currentRows.put(key, row); }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        // No add-row events reach the plug-ins here, unlike the platform model, which raises
        // beforeAddRow and afterAddRow around a new row.
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String key, int row) {
        // No delete-row events reach the plug-ins here, unlike the platform model, which raises
        // beforeDeleteRow and afterDeleteRow.
        getEntryEntity(key).remove(row);
        Integer cur = currentRows.get(key);
        if (cur != null && cur > row) {
            currentRows.put(key, cur - 1);
        }
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        currentRows.remove(key);
    }

    /** The stand-in keeps no changed flag. */
    @Override public void setDataChanged(boolean changed) { }

    @Override public void updateEntryCache(DynamicObjectCollection rows) { }
}
