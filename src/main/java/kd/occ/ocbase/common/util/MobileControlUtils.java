/*
 * Small wrappers for mobile controls: reset a bill list's filters and refresh it, or set a label's
 * text.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 移动端控件工具
 */
public class MobileControlUtils {

    /**
     * 设置列表过滤条件并刷新
     */
    public static void BillListRefresh(BillList billList, QFilter[] filters) {
        // Copying into a new list lets a null array pass as an empty filter list.
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            list.addAll(Arrays.asList(filters));
        }
        billList.setQFilters(list);
        billList.refresh();
    }

    public static void LabelSetValue(Label label, String value) {
        if (label != null) {
            label.setText(value);
        }
    }
}
