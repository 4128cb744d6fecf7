/*
 * Base plugin for mobile forms that wraps the model and view: value reads and writes with an
 * optional quiet mode, F7 listeners and fixed filters, floating mobile forms opened with custom
 * parameters, entry row access, status checks, and visibility and enable switches. Quiet writes
 * only lower triggerChangeEvent around the model call; subclasses' propertyChanged must read the
 * flag and return early themselves, since nothing here checks it.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 移动端表单插件基类
 */
public class OcbaseFormMobPlugin extends AbstractFormPlugin {

    /**
     * 为 false 时表示正在不触发事件地赋值，propertyChanged 应忽略
     */
    protected boolean triggerChangeEvent = true;

    /**
     * 为基础资料字段注册 F7 选择监听
     */
    protected void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            // A null control is skipped rather than failing.
            BasedataEdit edit = this.getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 基础资料字段的固定过滤条件
     */
    protected void setF7Filter(String key, QFilter filter) {
        BasedataEdit edit = this.getControl(key);
        if (edit != null) {
            edit.setQFilter(filter);
        }
    }

    protected int getCurrentRowIndex(String entryKey) {
        return this.getModel().getEntryCurrentRowIndex(entryKey);
    }

    /**
     * 以浮动方式打开移动端页面
     */
    protected void showMobileForm(String formId, Map<String, Object> customParams) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId(formId);
        // A null parameter map opens the form without custom parameters.
        if (customParams != null) {
            for (Map.Entry<String, Object> param : customParams.entrySet()) {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        this.getView().showForm(parameter);
    }

    protected void showMobileForm(String formId, String key, Object value) {
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put(key, value);
        this.showMobileForm(formId, customParams);
    }

    protected Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    protected Object getValue(String key, int row) {
        return this.getModel().getValue(key, row);
    }

    /**
     * Goes straight to the model and leaves triggerChangeEvent untouched, so handlers act on the
     * change.
     */
    protected void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }

    protected void setValue(String key, Object value, int row) {
        this.getModel().setValue(key, value, row);
    }

    protected void setValue(String key, Object value, boolean fireEvent) {
        // Row -1 routes to the head field in setModelValue.
        this.setValue(key, value, -1, fireEvent);
    }

    /**
     * fireEvent 为 false 时赋值期间 triggerChangeEvent 置为 false，之后恢复为 true
     */
    protected void setValue(String key, Object value, int row, boolean fireEvent) {
        if (fireEvent) {
            this.setModelValue(key, value, row);
            return;
        }
        // The flag is a single boolean, not a counter: a quiet setValue made from inside another
        // one sets it back to true when the inner call ends.
        triggerChangeEvent = false;
        try {
            this.setModelValue(key, value, row);
        } finally {
            triggerChangeEvent = true;
        }
    }

    // row 小于 0 为表头字段
    private void setModelValue(String key, Object value, int row) {
        // Any negative row, not only -1, selects the head field.
        if (row < 0) {
            this.getModel().setValue(key, value);
        } else {
            this.getModel().setValue(key, value, row);
        }
    }

    protected DynamicObject getF7Value(String key) {
        Object value = this.getModel().getValue(key);
        // Null or any non-DynamicObject value gives null.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    protected DynamicObject getEntryF7Value(String entryKey, String key, int row) {
        DynamicObject rowData = this.getModel().getEntryRowEntity(entryKey, row);
        // A missing row gives null instead of an exception here.
        Object value = rowData == null ? null : rowData.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 分录基础资料字段的主键，为空（或无此行）时为 0L
     */
    protected Object getEntryF7PKValue(String entryKey, String key, int row) {
        DynamicObject rowData = this.getModel().getEntryRowEntity(entryKey, row);
        Object value = rowData == null ? null : rowData.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // A value that is not a DynamicObject, such as a raw id, comes back unchanged, so callers
        // must cast the Object result.
        return value == null ? 0L : value;
    }

    protected DynamicObject getRowInfo(String entryKey, int row) {
        return this.getModel().getEntryRowEntity(entryKey, row);
    }

    protected int getRowIndex(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; for a batch change this is the first
        // changed row.
        return e.getChangeSet()[0].getRowIndex();
    }

    /**
     * 页面的自定义参数
     */
    protected Object getParameter(String key) {
        // Reads custom parameters set by the opener, such as those showMobileForm passes.
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    protected boolean isView() {
        return this.getView().getStatus() == OperationStatus.VIEW;
    }

    protected boolean isAddNew() {
        OperationStatus status = this.getView().getStatus();
        // A view with no status counts as adding new.
        return status == null || status == OperationStatus.ADDNEW;
    }

    protected boolean isEdit() {
        return this.getView().getStatus() == OperationStatus.EDIT;
    }

    protected void setVisible(String... keys) {
        this.getView().setVisible(Boolean.TRUE, keys);
    }

    protected void setDisVisible(String... keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
    }

    protected void setEnable(String... keys) {
        this.getView().setEnable(Boolean.TRUE, keys);
    }

    protected void setUnEnable(String... keys) {
        this.getView().setEnable(Boolean.FALSE, keys);
    }

    protected void setUnEnable(int row, String... keys) {
        // Disables the keys only in the given entry row.
        this.getView().setEnable(Boolean.FALSE, row, keys);
    }
}
