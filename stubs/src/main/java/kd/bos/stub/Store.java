// Stand-in of the host platform (not the real one): the in-memory database behind loads, saves and queries.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, TreeMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100001L;

    private Store() {
    }

    /** Empties the data and restarts the id sequence. */
    public static synchronized void clear() {
        DATA.clear();
        nextId = 100001L;
    }

    /** Assigns ids where 0 (header and entry rows, one sequence) on the objects given, and keeps copies. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            assignIds(o);
            DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new TreeMap<>()).put(o.getLong("id"), o.copy(true));
        }
    }

    private static void assignIds(DynamicObject o) {
        if (o.getLong("id") == 0L) {
            o.set("id", nextId++);
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the stored object, or null; pk may be a Number or a numeric String. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        long id;
        try {
            id = pk instanceof Number ? ((Number) pk).longValue() : pk == null ? 0L : Long.parseLong(pk.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject o = DATA.containsKey(entity) ? DATA.get(entity).get(id) : null;
        return o == null ? null : o.copy(false);
    }

    /** Copies of the headers that match every filter (null filters skipped), by id. */
    public static synchronized List<DynamicObject> loadAll(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : DATA.containsKey(entity) ? DATA.get(entity).values() : Collections.<DynamicObject>emptyList()) {
            o = o.copy(false);
            if (matches(o, Collections.<String, DynamicObject>emptyMap(), filters)) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean matches(DynamicObject o, Map<String, DynamicObject> rows, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(o, rows)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flat rows keyed by the selected names: a basedata field gives its id, "a.b" follows the reference a
     * (an empty one gives the field's default), "entry.f" gives one row per entry row (header values repeated).
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter... filters) {
        Metadata m = Metadata.get(entity);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for entity '" + entity + "'");
        }
        EntityType rowType = new EntityType(entity, null);
        List<String> chain = new ArrayList<>(); // the entries whose rows become query rows, outer first
        for (String n : selectFields.split(",")) {
            if (!n.trim().isEmpty()) {
                rowType.addProperty(new FieldProp(n.trim(), columnType(m.getEntityType(), n.trim(), chain), null));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject h : loadAll(entity)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(h, chain, 0, new HashMap<String, DynamicObject>(), contexts);
            for (Map<String, DynamicObject> ctx : contexts) {
                if (matches(h, ctx, filters)) {
                    DynamicObject row = out.addNew();
                    for (IDataEntityProperty p : rowType.getProperties()) {
                        Object v = resolve(h, p.getName(), ctx);
                        row.set(p.getName(), v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v);
                    }
                }
            }
        }
        return out;
    }

    // the type of a selected path's column; makes chain the longest run of header entries seen
    private static String columnType(EntityType t, String path, List<String> chain) {
        String[] parts = path.split("\\.");
        int entries = 0;
        boolean header = true;
        for (int i = 0; i < parts.length; i++) {
            IDataEntityProperty p = t.getProperty(parts[i]);
            boolean last = i == parts.length - 1;
            if (p == null && last && parts[i].endsWith("_id")
                    && isRef(t.getProperty(parts[i].substring(0, parts[i].length() - 3)))) {
                p = new FieldProp(parts[i], "long", null);
            }
            if (p instanceof EntryProp && !last) {
                entries = header ? i + 1 : entries;
                t = ((EntryProp) p).getItemType();
            } else if (isRef(p) && !last) {
                Metadata m = Metadata.get(((FieldProp) p).getBaseEntityId());
                if (m == null) {
                    throw new IllegalArgumentException("no metadata for entity '" + ((FieldProp) p).getBaseEntityId() + "'");
                }
                t = m.getEntityType();
                header = false;
            } else if (p instanceof FieldProp && last) {
                for (int k = chain.size(); k < entries; k++) {
                    chain.add(String.join(".", Arrays.copyOf(parts, k + 1)));
                }
                return isRef(p) ? "long" : ((FieldProp) p).getType();
            } else {
                break;
            }
        }
        throw new IllegalArgumentException("cannot select '" + path + "' from '" + t.getName() + "'");
    }

    private static boolean isRef(IDataEntityProperty p) {
        return p instanceof FieldProp && ((FieldProp) p).isBasedata();
    }

    private static void expand(DynamicObject o, List<String> chain, int k, Map<String, DynamicObject> ctx,
                               List<Map<String, DynamicObject>> out) {
        if (k == chain.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        String key = chain.get(k);
        for (DynamicObject row : o.getDynamicObjectCollection(key.substring(key.lastIndexOf('.') + 1))) {
            ctx.put(key, row);
            expand(row, chain, k + 1, ctx, out);
        }
    }

    /**
     * The value at a path: a basedata field gives its pk, "a.b" follows the reference a (null when empty),
     * "entry.f" gives the value on the row that rows holds for the entry, else a list of the values on every row.
     */
    public static Object resolve(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        return resolve(obj, path.trim().split("\\."), 0, "", rows);
    }

    private static Object resolve(DynamicObject o, String[] parts, int i, String prefix, Map<String, DynamicObject> rows) {
        String name = parts[i];
        IDataEntityProperty p = o.getDataEntityType().getProperty(name);
        if (i == parts.length - 1) {
            return o.get(isRef(p) ? name + "_id" : name);
        }
        if (p instanceof EntryProp) {
            String key = prefix + name;
            if (rows != null && rows.containsKey(key)) {
                return resolve(rows.get(key), parts, i + 1, key + ".", rows);
            }
            List<Object> all = new ArrayList<>();
            for (DynamicObject r : o.getDynamicObjectCollection(name)) {
                Object v = resolve(r, parts, i + 1, key + ".", rows);
                all.addAll(v instanceof List ? (List<?>) v : Collections.singletonList(v));
            }
            return all;
        }
        if (!isRef(p)) {
            throw new IllegalArgumentException("'" + name + "' of '" + o.getDataEntityType().getName() + "' is not a reference");
        }
        DynamicObject target = o.getDynamicObject(name);
        return target == null ? null : resolve(target, parts, i + 1, "", null);
    }
}
