// Stand-in of the host platform (not the real one): a basedata field is about to open its F7 list; may be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter parameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter parameter, int row) {
        super(source);
        this.property = property;
        this.parameter = parameter;
        this.row = row;
    }

    public IDataEntityProperty getProperty() { return property; }
    public ListShowParameter getFormShowParameter() { return parameter; }
    /** The entry row of the field, -1 for a header field. */
    public int getRow() { return row; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
