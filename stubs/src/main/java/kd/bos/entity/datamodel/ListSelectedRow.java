// Stand-in of the host platform (not the real one): a row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object pk;

    public ListSelectedRow(Object pk) { this.pk = pk; }

    public Object getPrimaryKeyValue() { return pk; }

    @Override
    public String toString() { return String.valueOf(pk); }
}
