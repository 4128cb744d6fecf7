// Stand-in of the host platform (not the real one): edit of a basedata field; its click opens the F7 list of the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final String entry;
    private final String refEntity;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter qFilter;

    /** entry: the entry key of the field, null on the header. */
    public BasedataEdit(IFormView view, String key, String entry, String refEntity) {
        super(view, key);
        this.entry = entry;
        this.refEntity = refEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { f7Listeners.add(l); }
    /** Added to every F7 list this edit opens. */
    public void setQFilter(QFilter qFilter) { this.qFilter = qFilter; }

    /** Fires beforeF7Select, then, unless cancelled, opens the F7 list as a child of the view. */
    @Override
    public void click() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(refEntity);
        p.setF7Field(key);
        int row = entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry);
        p.setF7Row(row);
        if (qFilter != null) {
            p.getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, view.getModel().getProperty(key), p);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            view.showForm(p);
        }
    }
}
