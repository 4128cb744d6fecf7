// Stand-in of the host platform (not the real one): listener of control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
