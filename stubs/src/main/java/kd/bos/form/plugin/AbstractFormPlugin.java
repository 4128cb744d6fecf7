// Stand-in of the host platform (not the real one): base class of form plug-ins; the events are no-ops.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void afterCreateNewData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    @Override
    public void click(EventObject evt) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** Listens to the clicks of the given controls; keys without a control are skipped. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }
}
