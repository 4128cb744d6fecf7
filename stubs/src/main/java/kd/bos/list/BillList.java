// Stand-in of the host platform (not the real one): the list control of a form: lists the pks of its entity that its filters match.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private final String entity;
    private final List<QFilter> filters = new ArrayList<>();
    private final List<Object> pks = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private ListSelectedRow current;

    public BillList(IFormView view, String key, String entity) {
        super(view, key);
        this.entity = entity;
    }


    public void setQFilters(List<QFilter> qFilters) {
        filters.clear();
        filters.addAll(qFilters);
    }

    /** Lists the pks that the filters match, by id. */
    public void refresh() {
        pks.clear();
        pks.addAll(QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, 0));
    }

    public List<Object> getListedPks() { return pks; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return current; }
    public void addListRowClickListener(ListRowClickListener l) { rowClickListeners.add(l); }

    /** Host action: selects the listed row and fires listRowClick. */
    public void clickRow(int row) {
        current = new ListSelectedRow(pks.get(row));
        ListRowClickEvent e = new ListRowClickEvent(this);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(e);
        }
    }
}
