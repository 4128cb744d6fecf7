// Stand-in of the host platform (not the real one): listener of grid data binds.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) { }
}
