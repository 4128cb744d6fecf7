// Stand-in of the host platform (not the real one): a currency basedata field.
package kd.bos.entity.property;

public class CurrencyProp extends FieldProp {
    public CurrencyProp(String name, String entity) {
        super(name, "currency", entity);
    }
}
