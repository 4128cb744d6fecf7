// Stand-in of the host platform (not the real one): a grid of entry rows with its paging state.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    private final GridState state;

    public AbstractGrid(IFormView view, String key, int pageRows) {
        super(view, key);
        state = new GridState(pageRows);
    }

    public GridState getEntryState() { return state; }

    public static class GridState {
        private final Integer pageRows;

        public GridState(Integer pageRows) { this.pageRows = pageRows; }

        public Integer getPageRows() { return pageRows; }
    }
}
