// Stand-in of the host platform (not the real one): opens a list of a bill entity, filtered; an F7 list also names the field it fills.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String f7Field;
    private int f7Row = -1;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public List<QFilter> getQFilters() { return qFilters; }
    public String getF7Field() { return f7Field; }
    public void setF7Field(String f7Field) { this.f7Field = f7Field; }
    /** -1 for a header field. */
    public int getF7Row() { return f7Row; }
    public void setF7Row(int f7Row) { this.f7Row = f7Row; }
}
