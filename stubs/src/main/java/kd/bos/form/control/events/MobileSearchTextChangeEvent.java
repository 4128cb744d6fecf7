// Stand-in of the host platform (not the real one): the text of a mobile search changed; the source is the search control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {
    private final String text;
    private boolean cancel;

    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() { return text; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
