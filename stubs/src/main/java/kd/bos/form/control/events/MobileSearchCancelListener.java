// Stand-in of the host platform (not the real one): listener of a mobile search being cancelled.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {
    void cancel();
}
