// Stand-in of the host platform (not the real one): listener of mobile search text changes.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent e);
}
