// Stand-in of the host platform (not the real one): a control of a view, keyed as in the metadata.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.FormView;

public class Control {
    protected final IFormView view;
    protected final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() { return key; }
    public IFormView getView() { return view; }

    /** Hidden through the view's setVisible(false, key). */
    public boolean isInvisible() { return ((FormView) view).isHidden(key); }

    public void addClickListener(ClickListener l) { clickListeners.add(l); }

    /** Fires the click listeners. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }
}
