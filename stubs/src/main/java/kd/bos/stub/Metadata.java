// Stand-in of the host platform (not the real one): reads a form's or entity's metadata file metadata/<number>.txt from the class path.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.UnitProp;

/**
 * Parses metadata/<number>.txt from the class path once per number and caches the result, null
 * included, under a lock. Each line that is not blank or a # comment declares a plugin, a control
 * or operation, or a field; two leading spaces per level put a field inside the nearest entry
 * above, and an entry's optional third word is a number that defaults to 20. Fields of type
 * basedata, currency or unit need a third word, and a bad line throws with path:line.
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();
    private static final List<String> TYPES = Arrays.asList("text", "combo", "picture", "integer", "long",
            "decimal", "boolean", "date", "basedata", "currency", "unit");

    private final List<String> plugins = new ArrayList<>();
    private final EntityType entityType;
    private final Map<String, String[]> controls = new LinkedHashMap<>();
    private final Map<String, String[]> operations = new LinkedHashMap<>();

    private Metadata(String number) {
        this.entityType = new EntityType(number, null);
        entityType.addProperty(new FieldProp("id", "long", null));
    }

    /** The parsed file, or null when there is none. */
    public static synchronized Metadata get(String number) {
        if (!CACHE.containsKey(number)) {
            CACHE.put(number, number == null ? null : read(number));
        }
        return CACHE.get(number);
    }

    private static Metadata read(String number) {
        String path = "metadata/" + number + ".txt";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = (cl != null ? cl : Metadata.class.getClassLoader()).getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        Metadata m = new Metadata(number);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<EntityType> levels = new ArrayList<>();
            levels.add(m.entityType);
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    continue;
                }
                int indent = 0;
                while (line.charAt(indent) == ' ') {
                    indent++;
                }
                try {
                    m.parse(t.split("\\s+"), t.split("\\s+", 3), indent / 2, levels);
                } catch (RuntimeException e) {
                    throw new IllegalStateException(path + ":" + no + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return m;
    }

    // w: the words of a line; w3: its first two words and the rest
    private void parse(String[] w, String[] w3, int level, List<EntityType> levels) {
        String arg = w.length > 2 ? w3[2] : null;
        if ("plugin".equals(w[0])) {
            plugins.add(w[1]);
        } else if ("control".equals(w[0]) || "operation".equals(w[0])) {
            (w[0].equals("control") ? controls : operations).put(w[1],
                    new String[]{w.length > 2 ? w[2] : "Control", w.length > 3 ? w[3] : null});
        } else if (level >= levels.size()) {
            throw new IllegalArgumentException("indented below no entry");
        } else {
            levels.subList(level + 1, levels.size()).clear();
            field(w, arg, levels);
        }
    }

    private void field(String[] w, String arg, List<EntityType> levels) {
        EntityType owner = levels.get(levels.size() - 1);
        if ("entry".equals(w[0])) {
            EntityType item = new EntityType(w[1], owner);
            item.addProperty(new FieldProp("id", "long", null));
            owner.addProperty(new EntryProp(w[1], item, arg == null ? 20 : Integer.parseInt(arg)));
            levels.add(item);
            return;
        }
        if (w.length < 2 || !TYPES.contains(w[1]) || arg == null && TYPES.indexOf(w[1]) > 7) {
            throw new IllegalArgumentException("bad field: " + String.join(" ", w));
        }
        owner.addProperty("currency".equals(w[1]) ? new CurrencyProp(w[0], arg)
                : "unit".equals(w[1]) ? new UnitProp(w[0], arg) : new FieldProp(w[0], w[1], arg));
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    /** control key -> {type, entity or null}, in file order. */
    public Map<String, String[]> getControls() {
        return controls;
    }

    /** operation key -> {kind, entry}, in file order. */
    public Map<String, String[]> getOperations() {
        return operations;
    }
}
