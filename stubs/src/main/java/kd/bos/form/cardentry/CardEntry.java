// Stand-in of the host platform (not the real one): a card list of entry rows, paged.
package kd.bos.form.cardentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private int pageIndex = 1;

    public CardEntry(IFormView view, String key, int pageRows) { super(view, key, pageRows); }

    public void setCardScrollBarToTop() { }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    /** Number formats are a display matter: the stand-in ignores them. */
    public void setNumFmtInfo(IDataEntityProperty prop, DynamicObject fmt) { }
}
