/*
 * Mobile form plugin base that checks an entered order quantity against a per-row rule made of a
 * multiple and a minimum. getOrderQuantityMsg reads the rule from the overridable getOrderQuantity
 * and checks the minimum before the multiple. It returns either an empty string or a message and a
 * fallback quantity joined by SPLITKEY, with plain formatting both numbers.
 */
package kd.occ.ocsaa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 订货移动端插件基类
 */
public class OcsaaFormMobPlugin extends OcbaseFormMobPlugin {

    /**
     * 提示信息与回退数量的分隔符
     */
    private static final String SPLITKEY = "&";

    /**
     * 分录行的订货数量规则：qty 数量倍数，minqty 最小数量；默认无规则（均为 0）
     */
    protected Map<String, BigDecimal> getOrderQuantity(int index) {
        // Both values zero means no rule: a positive quantity always passes the minimum check, and
        // the multiple check is skipped.
        Map<String, BigDecimal> rule = new HashMap<>(2);
        rule.put("qty", BigDecimal.ZERO);
        rule.put("minqty", BigDecimal.ZERO);
        return rule;
    }

    /**
     * 校验数量是否符合订货规则：符合（或为 0）时返回 ""，否则返回 "提示&回退数量"。
     * 低于最小数量时回退到最小数量；不是倍数时增加取上一个倍数，减少取下一个倍数（低于最小数量则为 0）。
     * 负数不在此处理，由调用方清零
     */
    protected String getOrderQuantityMsg(int index, String unitName, BigDecimal qty, boolean isAdd) {
        if (qty == null || qty.signum() <= 0) {
            return "";
        }
        Map<String, BigDecimal> rule = this.getOrderQuantity(index);
        BigDecimal multiple = BigDecimalUtil.toBigDecimal(rule.get("qty"));
        BigDecimal minQty = BigDecimalUtil.toBigDecimal(rule.get("minqty"));
        String unit = unitName == null ? "" : unitName;
        if (qty.compareTo(minQty) < 0) {
            return "订货数量不能小于最小订货量" + plain(minQty) + unit + "。" + SPLITKEY + plain(minQty);
        }
        // The positive-multiple guard keeps remainder from dividing by zero. Example with multiple
        // 5 and minimum 10: 17 gives 3.4, which rounds up to 4 (20) when adding and down to 3 (15)
        // when reducing.
        if (multiple.signum() > 0 && qty.remainder(multiple).signum() != 0) {
            BigDecimal times = qty.divide(multiple, 0, isAdd ? RoundingMode.CEILING : RoundingMode.FLOOR);
            BigDecimal fallback = times.multiply(multiple);
            if (fallback.compareTo(minQty) < 0) {
                fallback = BigDecimal.ZERO;
            }
            return "订货数量必须是" + plain(multiple) + unit + "的整数倍。" + SPLITKEY + plain(fallback);
        }
        return "";
    }

    /**
     * stripTrailingZeros can leave an exponent form (10.00 becomes 1E+1); toPlainString prints it
     * back as 10.
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
