// Stand-in of the host platform (not the real one): a row of a list was clicked.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) {
        super(source);
    }
}
