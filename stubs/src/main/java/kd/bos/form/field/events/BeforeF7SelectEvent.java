// Stand-in of the host platform (not the real one): a basedata field is about to open its F7 list; may be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter parameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter parameter) {
        super(source);
        this.property = property;
        this.parameter = parameter;
    }

    public IDataEntityProperty getProperty() { return property; }
    public ListShowParameter getFormShowParameter() { return parameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
