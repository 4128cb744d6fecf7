// Stand-in of the host platform (not the real one): a grid bound to an entry; keeps its data bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public EntryGrid(IFormView view, String key, int pageRows) { super(view, key, pageRows); }

    public String getEntryKey() { return key; }
    public void addDataBindListener(EntryGridBindDataListener l) { bindListeners.add(l); }
    public List<EntryGridBindDataListener> getDataBindListeners() { return bindListeners; }
}
