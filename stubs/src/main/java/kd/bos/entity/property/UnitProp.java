// Stand-in of the host platform (not the real one): a measure unit basedata field.
package kd.bos.entity.property;

public class UnitProp extends FieldProp {
    public UnitProp(String name, String entity) {
        super(name, "unit", entity);
    }
}
