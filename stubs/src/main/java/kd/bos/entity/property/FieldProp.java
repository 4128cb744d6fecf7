// Stand-in of the host platform (not the real one): a plain or basedata field of an entity type.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String arg;

    /** type: text combo picture integer long decimal boolean date basedata currency unit. */
    public FieldProp(String name, String type, String arg) {
        this.name = name;
        this.type = type;
        this.arg = arg;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return isBasedata() ? arg : null;
    }

    public boolean isBasedata() {
        return "basedata".equals(type) || "currency".equals(type) || "unit".equals(type);
    }

    public Object getDefaultValue() {
        boolean given = arg != null && !isBasedata();
        switch (type) {
            case "text": case "combo": case "picture": return given ? arg : "";
            case "integer": return given ? Integer.valueOf(arg) : 0;
            case "long": return given ? Long.valueOf(arg) : 0L;
            case "decimal": return given ? new BigDecimal(arg) : BigDecimal.ZERO;
            case "boolean": return given && ("true".equals(arg) || "1".equals(arg));
            default: return null;
        }
    }

    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public String toString() {
        return name + " " + type + (arg == null ? "" : " " + arg);
    }
}
