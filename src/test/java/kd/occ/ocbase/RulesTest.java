/*
 * Checks shared business rules by calling the helpers directly on data saved through Seed. The
 * rules covered are order quantity messages (through a subclass that supplies its own rule), price
 * and amount calculation, unit conversion, user channel authorisation, the item sale filter and
 * date boundaries. Each test starts from an emptied store signed in as a type "4" user, so the ids
 * and rows of one test never reach another.
 */
package kd.occ.ocbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.*;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocsaa.Seed;
import kd.occ.ocsaa.formplugin.OcsaaFormMobPlugin;

class RulesTest {
    @BeforeEach
    void reset() {
        Seed.reset("4");
    }

    /**
     * Saves an entity from name/value pairs and returns the id the save produced.
     */
    private static long id(String entity, Object... values) {
        return Seed.save(entity, values).getLong("id");
    }

    private static long ch(String enable) {
        return id("ocdbd_channel", "enable", enable);
    }

    /**
     * Overrides the rule source with fields the test can change between assertions; the row index
     * is ignored.
     */
    static class Rule extends OcsaaFormMobPlugin {
        String mul = "0", min = "0";

        @Override
        protected Map<String, BigDecimal> getOrderQuantity(int index) {
            Map<String, BigDecimal> m = new HashMap<>();
            m.put("qty", new BigDecimal(mul));
            m.put("minqty", new BigDecimal(min));
            return m;
        }

        /**
         * Fixes row 0 and the unit name 箱 so each assertion only varies the quantity and the
         * direction.
         */
        String msg(String qty, boolean add) {
            return getOrderQuantityMsg(0, "箱", new BigDecimal(qty), add);
        }
    }

    @Test // "" when kept, else message&fallback: minimum, next multiple up (add) or down (reduce; 0 under minimum)
    void orderQuantityMsg() {
        Rule r = new Rule();
        assertEquals("", r.msg("7", true)); // no rule
        r.mul = "5";
        r.min = "10.00";
        // Zero returns an empty string even though it is below the minimum of 10.
        assertEquals("", r.msg("0", false));
        assertEquals("", r.msg("10", true));
        // 7 is under the minimum, so the fallback is the minimum itself, and 10.00 is printed as
        // 10.
        assertEquals("订货数量不能小于最小订货量10箱。&10", r.msg("7", true));
        assertEquals("订货数量必须是5箱的整数倍。&20", r.msg("17", true));
        assertEquals("订货数量必须是5箱的整数倍。&15", r.msg("17", false));
        r.mul = "6";
        // Reducing 11 with multiple 6 floors 1.83 to 1, giving 6; that is under the minimum 10, so
        // the fallback becomes 0.
        assertEquals("订货数量必须是6箱的整数倍。&0", r.msg("11", false));
    }

    /**
     * Fetches the price for quantity 3 with 13 as the last argument, then joins the nine result
     * fields in a fixed order so a whole result fits in one string.
     */
    private static String price(long org, long ch, long item, long unit, DynamicObject cur) {
        BigDecimal qty = new BigDecimal("3");
        HashMap<String, Object> m = OrderHelper.getPriceMap(OrderHelper.builderPriceFetchParam(org, ch, item, 0L, unit,
                cur.getLong("id"), qty), cur, qty, new BigDecimal("13"));
        return Stream.of("taxprice", "unitdiscount", "actualtaxprice", "price", "actualprice", "taxamount",
                "discountamount", "amount", "tax").map(k -> m.get(k).toString()).collect(Collectors.joining(" "));
    }

    @Test // own channel row beats the every-channel row; HALF_UP to price/amount precision; no row: zeros
    void priceMap() {
        long org = id("bos_org"), item = id("ocdbd_iteminfo"), unit = id("bd_measureunits");
        long own = ch("1"), other = ch("1"), none = ch("1");
        DynamicObject cur = Seed.save("bd_currency", "priceprecision", 2, "amtprecision", 1);
        // Three price rows for the same org, item and unit: one for another channel, one for
        // channel 0 (every channel) and one for the own channel with a 10 percent discount.
        for (Object[] r : new Object[][]{{other, "30", "0"}, {0L, "20", "0"}, {own, "11.125", "10"}}) {
            Seed.save("ocdbd_itemprice", "saleorg", org, "item", item, "unit", unit, "currency", cur, "channel", r[0],
                    "price", r[1], "discount", r[2]);
        }
        // The expected values trace as 11.125 HALF_UP to 11.13, discount 1.11, 11.13 - 1.11 =
        // 10.02, and 11.13 / 1.13 = 9.85. Amounts use precision 1: 10.02 × 3 = 30.06 gives 30.1,
        // and 30.1 - 26.6 = 3.5.
        assertEquals("11.13 1.11 10.02 9.85 8.87 30.1 3.3 26.6 3.5", price(org, own, item, unit, cur));
        // A channel without its own row falls back to the every-channel row: 20 / 1.13 = 17.70,
        // and 60.0 / 1.13 = 53.1.
        assertEquals("20.00 0.00 20.00 17.70 17.70 60.0 0.0 53.1 6.9", price(org, none, item, unit, cur));
        // A fresh unit has no price row, so every field is zero at the currency's scales.
        assertEquals("0.00 0.00 0.00 0.00 0.00 0.0 0.0 0.0 0.0", price(org, own, item, id("bd_measureunits"), cur));
    }

    private static String conv(String qty, long mat, long from, long to) {
        return UnitConvertHelper.calculateDestQty(new BigDecimal(qty), mat, from, to).toPlainString();
    }

    @Test // a conversion row works either way; same unit or no row leaves the quantity
    void unitConvert() {
        long mat = id("bd_material"), box = id("bd_measureunits"), pc = id("bd_measureunits");
        // Numerator 24 over denominator 2 between box and pc: 2 boxes × 24 / 2 = 24 pieces, and in
        // reverse 6 × 2 / 24 = 0.5.
        Seed.save("bd_measureunitconv", "material", mat, "srcunit", box, "desunit", pc, "numerator", 24, "denominator", 2);
        assertEquals("24", conv("2", mat, box, pc));
        assertEquals("0.5", conv("6", mat, pc, box));
        assertEquals("7", conv("7", mat, box, box));
        // A new material has no conversion row, so the quantity passes through unchanged.
        assertEquals("7", conv("7", id("bd_material"), box, pc));
    }

    @Test // enabled channels unless withDisabled, given user only; agency channel or 0; list is mutable
    void userChannels() {
        long me = RequestContext.get().getCurrUserId(), other = id("bos_user");
        long a = ch("1"), b = ch("0"), c = ch("1"), d = ch("1");
        // Rows: a is enabled, b is disabled, c is enabled and marked as agency, and d belongs to
        // the other user.
        for (Object[] r : new Object[][]{{me, a, false}, {me, b, false}, {me, c, true}, {other, d, false}}) {
            Seed.save("ocdbd_userchannel", "user", r[0], "channel", r[1], "isagency", r[2]);
        }
        // Only the enabled channels a and c are returned; b is dropped for being disabled.
        assertEquals(Arrays.asList(a, c), CUserHelper.getAuthorizedChannelIdList(me));
        List<Long> all = CUserHelper.getAuthorizedChannelIdList(true);
        assertEquals(Arrays.asList(a, b, c), all);
        // Adding to the returned list must not throw, which shows that callers get a mutable list.
        all.add(d);
        assertEquals(c, CUserHelper.getAgencyChannelId(me));
        assertEquals(0L, CUserHelper.getAgencyChannelId(other));
    }

    @Test // null without sale org or ordering channel; else enabled items less those forbidden to the channel
    void itemFilter() {
        long org = id("bos_org"), org2 = id("bos_org"), ch = ch("1"), ch2 = ch("1");
        long i1 = id("ocdbd_iteminfo"), i2 = id("ocdbd_iteminfo"), i4 = id("ocdbd_iteminfo");
        id("ocdbd_iteminfo", "enable", "0");
        // Forbidden pairs: i2 is forbidden for org and ch, i4 only for ch2, and i1 only under
        // org2.
        for (Object[] r : new Object[][]{{org, ch, i2}, {org, ch2, i4}, {org2, ch, i1}}) {
            Seed.save("ocdbd_itemnsale", "saleorg", r[0], "channel", r[1], "item", r[2]);
        }
        assertNull(ItemNSaleControlUtil.getItemFilterBySaleChannel(0L, ch, ch));
        assertNull(ItemNSaleControlUtil.getItemFilterBySaleChannel(org, ch, 0L));
        // With ch as the ordering channel, only i2 is removed and the disabled item is left out,
        // leaving i1 and i4; a zero sale channel still yields a filter.
        List<QFilter> f = ItemNSaleControlUtil.getItemFilterBySaleChannel(org, 0L, ch);
        assertEquals(Arrays.asList(i1, i4), QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo",
                f.toArray(new QFilter[0]), null, 0));
    }

    @Test // a day ends at its last millisecond; a week starts on Monday
    void dates() {
        assertEquals(DateUtil.asDate(LocalDateTime.of(2024, 3, 6, 0, 0)).getTime() - 1,
                DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.of(2024, 3, 5, 13, 30))).getTime());
        // previousOrSame gives today's date when today is already Monday.
        LocalDate mon = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertEquals(DateUtil.asDate(mon.atStartOfDay()), DateUtil.getFirstDayOfWeek());
    }
}
