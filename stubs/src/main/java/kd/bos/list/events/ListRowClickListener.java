// Stand-in of the host platform (not the real one): listener of list row clicks.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) { }
}
