/*
 * Prices one order line: findPrice queries item price rows for the sales org, item, unit and
 * currency carried by a PriceFetchParam, CommonUtils.getChannelRow picks the channel's own row
 * before an unrestricted one, and getPriceMap turns that row's tax-inclusive price and discount
 * percentage into a map of unit prices, discount, amounts and tax. builderPriceFetchParam only
 * forwards to the PriceFetchParam constructor.
 */
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * 订货取价
 */
public class OrderHelper {

    /**
     * Divisor that turns the percentage values for tax rate and discount into fractions.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public static PriceFetchParam builderPriceFetchParam(long saleOrgId, long channelId, long itemId, long auxPtyId,
            long unitId, long currencyId, BigDecimal qty) {
        return new PriceFetchParam(saleOrgId, channelId, itemId, auxPtyId, unitId, currencyId, qty);
    }

    /**
     * 按价目取含税单价和折扣，算出单价、金额、税额（税率为百分数），
     * 单价按币别的单价精度、金额按金额精度四舍五入；无价目时均为 0
     */
    public static HashMap<String, Object> getPriceMap(PriceFetchParam param, DynamicObject currency, BigDecimal qty,
            BigDecimal taxRate) {
        int pricePrecision = currency == null ? 2 : currency.getInt("priceprecision");
        int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal quantity = BigDecimalUtil.toBigDecimal(qty);
        // 1 + 税率
        BigDecimal rate = BigDecimal.ONE.add(BigDecimalUtil.toBigDecimal(taxRate).divide(HUNDRED));

        // A null row from findPrice is read as zero by getNullToZero, so every result becomes
        // zero.
        DynamicObject priceRow = findPrice(param);
        BigDecimal taxPrice = BigDecimalUtil.getNullToZero(priceRow, "price").setScale(pricePrecision, RoundingMode.HALF_UP);
        BigDecimal discount = BigDecimalUtil.getNullToZero(priceRow, "discount");
        // Example: tax price 100.00, discount 5, quantity 3 and tax rate 13 give unit discount
        // 5.00, actual tax price 95.00, tax amount 285.00, amount 285.00 / 1.13 = 252.21 and tax
        // 32.79.
        BigDecimal unitDiscount = taxPrice.multiply(discount).divide(HUNDRED, pricePrecision, RoundingMode.HALF_UP);
        BigDecimal actualTaxPrice = taxPrice.subtract(unitDiscount);
        BigDecimal taxAmount = actualTaxPrice.multiply(quantity).setScale(amtPrecision, RoundingMode.HALF_UP);
        // Amount comes from the already rounded tax amount, so amount plus tax always equals tax
        // amount exactly.
        BigDecimal amount = taxAmount.divide(rate, amtPrecision, RoundingMode.HALF_UP);

        HashMap<String, Object> map = new HashMap<>();
        map.put("taxprice", taxPrice);
        map.put("discount", discount);
        map.put("unitdiscount", unitDiscount);
        map.put("actualtaxprice", actualTaxPrice);
        // Unit prices excluding tax are rounded on their own, so price times quantity need not
        // equal amount.
        map.put("price", taxPrice.divide(rate, pricePrecision, RoundingMode.HALF_UP));
        map.put("actualprice", actualTaxPrice.divide(rate, pricePrecision, RoundingMode.HALF_UP));
        map.put("taxamount", taxAmount);
        map.put("discountamount", unitDiscount.multiply(quantity).setScale(amtPrecision, RoundingMode.HALF_UP));
        map.put("amount", amount);
        map.put("tax", taxAmount.subtract(amount));
        return map;
    }

    // 渠道自己的价目优先，其次为不限渠道的价目
    private static DynamicObject findPrice(PriceFetchParam param) {
        QFilter filter = new QFilter("saleorg", "=", param.getSaleOrgId());
        filter.and("item", "=", param.getItemId());
        filter.and("unit", "=", param.getUnitId());
        filter.and("currency", "=", param.getCurrencyId());
        return CommonUtils.getChannelRow(
                QueryServiceHelper.query("ocdbd_itemprice", "channel,price,discount", filter.toArray()), param.getChannelId());
    }
}
