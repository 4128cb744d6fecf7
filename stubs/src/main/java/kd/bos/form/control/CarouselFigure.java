// Stand-in of the host platform (not the real one): a carousel showing the rows of a basedata.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.stub.Store;

public class CarouselFigure extends Control {
    private String basedata;
    private final List<String> items = new ArrayList<>();

    public CarouselFigure(IFormView view, String key) { super(view, key); }

    public void setBasdataNumber(String number) { this.basedata = number; }

    /** Loads the names of the basedata's rows. */
    public void updateValue() {
        items.clear();
        for (DynamicObject o : Store.loadAll(basedata)) {
            items.add(o.getString("name"));
        }
    }

    public List<String> getItems() { return items; }
}
