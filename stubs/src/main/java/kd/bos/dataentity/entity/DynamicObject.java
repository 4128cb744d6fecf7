// Stand-in of the host platform (not the real one): an entity's values by property, typed by the metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public class DynamicObject {
    private final EntityType type;
    // a basedata value is null, a DynamicObject, or a Long pk not loaded yet
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), p instanceof EntryProp ? new DynamicObjectCollection(((EntryProp) p).getItemType())
                    : ((FieldProp) p).getDefaultValue());
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    /** "x_id" of basedata x gives its pk (0L when empty); a basedata set by pk is loaded on first read. */
    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            Object v = values.get(idOf(name).getName());
            return v instanceof DynamicObject ? toLong(v) : v == null ? 0L : v;
        }
        Object v = values.get(name);
        if (v instanceof Long && p instanceof FieldProp && ((FieldProp) p).isBasedata()) {
            DynamicObject o = Store.load(((FieldProp) p).getBaseEntityId(), v);
            if (o != null) {
                values.put(name, o);
            }
            return o;
        }
        return v;
    }

    /** Converts the value to the property's type; a basedata takes a DynamicObject, a pk (0: empty) or null. */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof EntryProp) {
            DynamicObjectCollection c = getDynamicObjectCollection(name);
            if (c != value) {
                c.clear();
                for (Object o : value == null ? c : (Collection<?>) value) {
                    c.add((DynamicObject) o);
                }
            }
            return;
        }
        FieldProp f = p == null ? idOf(name) : (FieldProp) p;
        try {
            values.put(f.getName(), convert(f.getType(), value instanceof Enum ? value.toString() : value));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot set " + f.getType() + " field '" + f.getName() + "' of '"
                    + type.getName() + "' to " + value, e);
        }
    }

    // the basedata x of "x_id", else unknown
    private FieldProp idOf(String name) {
        IDataEntityProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (p instanceof FieldProp && ((FieldProp) p).isBasedata()) {
            return (FieldProp) p;
        }
        throw new IllegalArgumentException("no property '" + name + "' in entity '" + type.getName() + "'");
    }

    private static Object convert(String type, Object v) {
        switch (type) {
            case "text": case "combo": case "picture":
                return v == null ? "" : str(v);
            case "integer": return v == null ? 0 : toDecimal(v).intValue();
            case "long": return toLong(v);
            case "decimal": return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "boolean": return v != null && toBool(v);
            case "date": return (Date) v;
            default: // basedata, currency, unit
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                long pk = v instanceof String && ((String) v).trim().isEmpty() ? 0L : toLong(v);
                return pk == 0L ? null : (Object) pk;
        }
    }

    private static String str(Object v) {
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? null : v.toString();
    }

    private static long toLong(Object v) {
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : toDecimal(v).longValue();
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = str(v).trim();
        return s.isEmpty() || "null".equals(s) ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (!s.matches("(?i)1|0|true|false|")) {
            throw new IllegalArgumentException("not a boolean: " + s);
        }
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A basedata gives its pk as text. */
    public String getString(String name) {
        return str(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : toDecimal(v).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : toDecimal(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && toBool(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Reads the value under "id" whatever the type's primary key is, so a type with no "id"
     * property gives null, whereas the platform reads the type's primary key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** Deep copy; with refsByPk a basedata value that has a pk keeps only the pk (loaded again on read). */
    public DynamicObject copy(boolean refsByPk) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    c.getDynamicObjectCollection(e.getKey()).add(row.copy(refsByPk));
                }
            } else {
                c.values.put(e.getKey(), refsByPk && v instanceof DynamicObject && toLong(v) != 0L ? (Object) toLong(v) : v);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
