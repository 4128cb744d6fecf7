// Stand-in of the host platform (not the real one): a form or list view, its plug-ins and controls, and the host actions a driver uses.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.*;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.*;
import kd.bos.form.control.events.*;
import kd.bos.form.events.*;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.*;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter param;
    private final FormView parent;
    private final String formId; // the bill entity for a list view
    private final boolean list;
    private final Metadata meta;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> locked = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<Object> listedPks = new ArrayList<>();
    private OperationStatus status;
    private FormView child;
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) { return cache.get(key); }
        public void put(String key, String value) { cache.put(key, value); }
        public void remove(String key) { cache.remove(key); }
    };

    private FormView(FormShowParameter p, FormView parent) {
        this.param = p;
        this.parent = parent;
        this.status = p.getStatus() == null ? OperationStatus.ADDNEW : p.getStatus();
        this.list = p instanceof ListShowParameter;
        formId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        meta = list ? null : Metadata.get(formId);
        if (list && Metadata.get(formId) != null) {
            listedPks.addAll(QueryServiceHelper.queryPrimaryKeys(formId, ((ListShowParameter) p).getQFilters().toArray(new QFilter[0]), null, 0));
        }
        EntityType type = meta != null ? meta.getEntityType() : new EntityType(formId, null);
        if (meta == null) {
            type.addProperty(new FieldProp("id", "long", null));
        }
        model = new DataModel(this, type);
        if (meta != null) {
            addControls(type, null);
            for (Map.Entry<String, String[]> c : meta.getControls().entrySet()) {
                controls.put(c.getKey(), newControl(c.getKey(), c.getValue()));
            }
            for (String op : meta.getOperations().keySet()) {
                controls.putIfAbsent(op, new Button(this, op));
            }
        }
    }

    private void addControls(EntityType t, String entry) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                controls.put(p.getName(), new CardEntry(this, p.getName(), ((EntryProp) p).getPageRows()));
                addControls(((EntryProp) p).getItemType(), p.getName());
            } else if (p instanceof FieldProp && ((FieldProp) p).isBasedata()) {
                controls.put(p.getName(), new BasedataEdit(this, p.getName(), entry, ((FieldProp) p).getBaseEntityId()));
            }
        }
    }

    private Control newControl(String key, String[] def) {
        switch (def[0]) {
            case "Label": return new Label(this, key);
            case "Button": return new Button(this, key);
            case "MobileSearch": return new MobileSearch(this, key);
            case "CarouselFigure": return new CarouselFigure(this, key);
            case "BillList": return new BillList(this, key, def[1]);
            case "Control": return new Control(this, key);
            default: throw new IllegalArgumentException("unknown control type " + def[0] + " of " + key);
        }
    }

    /** Opens a root form, or a list view for a ListShowParameter. */
    public static FormView open(FormShowParameter p) { return open(p, null); }

    private static FormView open(FormShowParameter p, FormView parent) {
        FormView v = new FormView(p, parent);
        if (parent != null) {
            parent.child = v;
        }
        if (v.meta == null) {
            return v;
        }
        for (String name : v.meta.getPlugins()) {
            try {
                AbstractFormPlugin pl = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                pl.setView(v);
                v.plugins.add(pl);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(v);
        for (AbstractFormPlugin pl : v.plugins) pl.initialize();
        for (AbstractFormPlugin pl : v.plugins) pl.registerListener(e);
        for (AbstractFormPlugin pl : v.plugins) pl.afterCreateNewData(e);
        for (AbstractFormPlugin pl : v.plugins) pl.beforeBindData(e);
        return v;
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin pl : plugins) pl.propertyChanged(args);
    }

    private <T extends Control> T need(String key) {
        T c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + formId);
        }
        return c;
    }

    @Override public IFormView getParentView() { return parent; }

    /** A declared newentry adds a row and makes it current, deleteentry removes the current row; then afterDoOperation. */
    @Override
    public void invokeOperation(String key) {
        String[] op = meta == null ? null : meta.getOperations().get(key);
        if (op != null && "newentry".equals(op[0])) {
            model.setEntryCurrentRowIndex(op[1], model.createNewEntryRow(op[1]));
        } else if (op != null && "deleteentry".equals(op[0]) && model.getEntryCurrentRowIndex(op[1]) >= 0) {
            model.deleteEntryRow(op[1], model.getEntryCurrentRowIndex(op[1]));
        }
        operations.add(key);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(key, result);
        for (AbstractFormPlugin pl : plugins) pl.afterDoOperation(args);
    }

    /**
     * An empty body here, where the platform sends the other view's pending client actions along
     * with this response.
     */
    @Override public void sendFormAction(IFormView view) { }
    @Override public IPageCache getPageCache() { return pageCache; }
    /**
     * The child opens at once inside this call and its plug-in events run before it returns, where
     * the platform only queues the page for the client to open.
     */
    @Override public void showForm(FormShowParameter p) { open(p, this); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    @Override public void showTipNotification(String msg) { messages.add("tip: " + msg); }
    @Override public void showErrorNotification(String msg) { messages.add("error: " + msg); }
    @Override public void showSuccessNotification(String msg) { messages.add("success: " + msg); }
    @Override public FormShowParameter getFormShowParameter() { return param; }
    /**
     * An empty body here, where the platform pushes the model's current values to the client.
     */
    @Override public void updateView() { }
    @Override public OperationStatus getStatus() { return status; }
    @Override public void setStatus(OperationStatus s) { status = s; }
    @Override public void setVisible(Boolean visible, String... keys) { mark(hidden, visible, "", keys); }
    @Override public void setEnable(Boolean enable, String... keys) { mark(locked, enable, "", keys); }
    @Override public void setEnable(Boolean enable, int row, String... keys) { mark(locked, enable, "[" + row + "]", keys); }

    private static void mark(Set<String> set, Boolean on, String suffix, String... keys) {
        for (String k : keys) {
            if (Boolean.FALSE.equals(on)) set.add(k + suffix); else set.remove(k + suffix);
        }
    }

    @Override public String getEntityId() { return formId; }

    /** Closes; the parent then calls closedCallBack on the close callback's plug-in, or puts an F7 selection into its field. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent == null) {
            return;
        }
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getActionId(), returnData));
        } else if (list && returnData instanceof ListSelectedRowCollection && !((List<?>) returnData).isEmpty()) {
            ListShowParameter lp = (ListShowParameter) param;
            Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            if (lp.getF7Field() != null) {
                parent.model.setValue(lp.getF7Field(), pk, lp.getF7Row());
            }
        }
    }

    @Override public void returnDataToParent(Object data) { returnData = data; }
    @Override public DataModel getModel() { return model; }

    /** Records "confirm: msg" and keeps the listener for answer(). */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        confirm = listener;
    }

    // ---- host actions

    /** The form opened last from this view. */
    public FormView getChild() { return child; }

    public void click(String key) { need(key).click(); }

    /** Sets the search text, fires the text-change listeners, then rebinds each card entry at its page index. */
    public void search(String key, String text) {
        MobileSearch s = need(key);
        s.setText(text);
        MobileSearchTextChangeEvent e = new MobileSearchTextChangeEvent(s, text);
        for (MobileSearchTextChangeListener l : new ArrayList<>(s.getTextChangeListeners())) l.click(e);
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof CardEntry) bind((CardEntry) c, ((CardEntry) c).getPageIndex());
        }
    }

    /** Fires entryGridBindData with pageindex = the pages loaded so far. */
    public void loadNextPage(String entryKey) {
        CardEntry c = need(entryKey);
        int rows = model.getEntryEntity(entryKey).size();
        int pageRows = c.getEntryState().getPageRows();
        bind(c, rows / pageRows + (rows % pageRows > 0 ? 1 : 0));
    }

    private void bind(CardEntry c, int pageIndex) {
        List<DynamicObject> entry = model.getEntryEntity(c.getEntryKey());
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < entry.size(); i++) rows.add(new RowDataEntity(entry.get(i), i));
        Map<String, Object> data = new HashMap<>();
        data.put("pageindex", pageIndex);
        data.put("pagerows", c.getEntryState().getPageRows());
        data.put("rowcount", entry.size());
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(c, data, rows);
        for (EntryGridBindDataListener l : new ArrayList<>(c.getDataBindListeners())) l.entryGridBindData(e);
    }

    public void clickRow(String billListKey, int row) { ((BillList) need(billListKey)).clickRow(row); }

    /** A list view's pks; on a form, those of its first BillList. */
    public List<Object> getListedPks() {
        if (list) return listedPks;
        for (Control c : controls.values()) {
            if (c instanceof BillList) return ((BillList) c).getListedPks();
        }
        return Collections.emptyList();
    }

    /** On a list view: returns the given pks (numbers as Long) to the parent and closes. */
    public void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) rows.add(new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk));
        returnDataToParent(rows);
        close();
    }

    /** Answers the open confirm: confirmCallBack on its listener's plug-in. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirm;
        if (l == null) throw new IllegalStateException("no confirm open on " + formId);
        confirm = null;
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(l.getCallBackId(), result));
    }

    public List<String> getMessages() { return messages; }
    public List<String> getOperations() { return operations; }
    public boolean isHidden(String key) { return hidden.contains(key); }
    public boolean isLocked(String key) { return locked.contains(key); }
    public boolean isLocked(String key, int row) { return locked.contains(key) || locked.contains(key + "[" + row + "]"); }

    /** Form id and status, non-empty header values, entry rows, label texts, carousel items, listed pks, hidden and locked keys, messages. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder((list ? "list " : "form ") + formId + " " + status + (closed ? " closed" : "") + "\n");
        DynamicObject d = model.getDataEntity();
        List<String> rows = new ArrayList<>();
        for (IDataEntityProperty p : list ? Collections.<IDataEntityProperty>emptyList() : d.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<DynamicObject> entry = d.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < entry.size(); i++) rows.add(p.getName() + "[" + i + "]:" + rowText(entry.get(i)));
            } else if (!fmt(d.get(p.getName())).isEmpty()) {
                b.append("  ").append(p.getName()).append(" = ").append(fmt(d.get(p.getName()))).append('\n');
            }
        }
        for (Control c : controls.values()) {
            if (c instanceof Label) rows.add("label " + c.getKey() + ": " + ((Label) c).getText());
            if (c instanceof CarouselFigure) rows.add("carousel " + c.getKey() + ": " + ((CarouselFigure) c).getItems());
            if (c instanceof BillList) rows.add("list " + c.getKey() + ": " + ((BillList) c).getListedPks());
        }
        if (list) rows.add("listed: " + listedPks);
        if (!hidden.isEmpty()) rows.add("hidden: " + hidden);
        if (!locked.isEmpty()) rows.add("locked: " + locked);
        rows.addAll(messages);
        for (String r : rows) b.append("  ").append(r).append('\n');
        return b.toString();
    }

    private static String rowText(DynamicObject row) {
        StringBuilder b = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String v = p instanceof EntryProp ? row.getDynamicObjectCollection(p.getName()).size() + " rows" : fmt(row.get(p.getName()));
            if (!v.isEmpty()) b.append(' ').append(p.getName()).append('=').append(v);
        }
        return b.toString();
    }

    private static String fmt(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.getPkValue() + (o.getDataEntityType().getProperty("name") != null ? " " + o.getString("name") : "");
        }
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        return v == null ? "" : String.valueOf(v);
    }
}
