// Stand-in of the host platform (not the real one): a mobile search box.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

/**
 * Holds the search text and its text-change and cancel listeners; only text-change listeners can
 * be read back.
 */
public class MobileSearch extends Control {
    private String text = "";
    private final List<MobileSearchTextChangeListener> textListeners = new ArrayList<>();
    private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();

    public MobileSearch(IFormView view, String key) { super(view, key); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener l) { textListeners.add(l); }
    public void addMobileSearchCancelListener(MobileSearchCancelListener l) { cancelListeners.add(l); }
    public List<MobileSearchTextChangeListener> getTextChangeListeners() { return textListeners; }
}
