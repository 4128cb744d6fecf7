// Stand-in of the host platform (not the real one): a card list of entry rows, paged.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int pageIndex = 1;
    private final Map<String, DynamicObject> numFmts = new LinkedHashMap<>();

    public CardEntry(IFormView view, String key, int pageRows) { super(view, key, pageRows); }

    public void setCardScrollBarToTop() { }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    /** Only records the format: property name -> currency or unit. */
    public void setNumFmtInfo(IDataEntityProperty prop, DynamicObject fmt) { numFmts.put(prop.getName(), fmt); }
    public Map<String, DynamicObject> getNumFmtInfo() { return numFmts; }
}
