/*
 * Converts a material's quantity between two units using conversion rows whose source and
 * destination units are both among the two; the first row with usable factors that links them in
 * either direction decides the result.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算
 */
public class UnitConvertHelper {

    /**
     * 按物料的换算关系把数量从源单位换到目标单位（1 个 srcunit = numerator / denominator 个 desunit，
     * 反向同样可用）；同一单位或无换算关系时数量不变
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        // A null quantity comes back as null, and equal units skip the query.
        if (qty == null || srcUnitId == destUnitId) {
            return qty;
        }
        List<Long> units = Arrays.asList(srcUnitId, destUnitId);
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("srcunit", "in", units);
        filter.and("desunit", "in", units);
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit,numerator,denominator",
                filter.toArray())) {
            BigDecimal numerator = row.getBigDecimal("numerator");
            BigDecimal denominator = row.getBigDecimal("denominator");
            // Rows with a missing or zero factor are skipped, which keeps both divisions below
            // free of division by zero.
            if (numerator == null || denominator == null || numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            if (row.getLong("srcunit") == srcUnitId && row.getLong("desunit") == destUnitId) {
                // Example: with 1 box = 12 pieces (numerator 12, denominator 1), 2 boxes become
                // 24.
                return plain(qty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP));
            }
            if (row.getLong("srcunit") == destUnitId && row.getLong("desunit") == srcUnitId) {
                // The same row used backwards turns 30 pieces into 30 × 1 / 12 = 2.5 boxes.
                return plain(qty.multiply(denominator).divide(numerator, 10, RoundingMode.HALF_UP));
            }
        }
        return qty;
    }

    // 去掉末尾的 0，不用科学计数
    private static BigDecimal plain(BigDecimal value) {
        BigDecimal v = value.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with a negative scale; setScale(0) brings it back
        // to 100.
        return v.scale() < 0 ? v.setScale(0) : v;
    }
}
