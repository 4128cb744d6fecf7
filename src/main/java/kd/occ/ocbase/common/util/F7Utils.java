/*
 * Appends filters to the list an F7 selection is about to open.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择过滤
 */
public class F7Utils {

    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        // The show parameter must be a ListShowParameter for the cast; filters are added to those
        // already present, so repeated calls accumulate.
        if (filter != null) {
            ((ListShowParameter) e.getFormShowParameter()).getQFilters().add(filter);
        }
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                addF7Filter(e, filter);
            }
        }
    }
}
