/*
 * Tests the mobile return-application form opened from a channel page, a sale-order list or a
 * return list. setUp builds a sale org owned by a company and a channel settling in usd, with a
 * rate table converting usd to the company's base currency cny at 7.1. It also adds a default
 * channel address and an item ordered in boxes of 12 base units at tax price 113, discount 10 and
 * tax rate 13. Tests drive the form through its model and clicks, then use has to check rows,
 * header totals, messages and what Store holds.
 */
package kd.occ.ocsaa.formplugin.order;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataModel;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.occ.ocsaa.Seed;

class ReturnApplyEditTest {
    static final String F = "ocbsoc_returnmobedit";
    DynamicObject company, org, usd, cny, ch, table, addr, box, mat, item, reason;

    @BeforeEach
    void setUp() {
        Seed.reset("4");
        company = Seed.save("bos_org");
        org = Seed.save("bos_org", "company", company);
        cny = Seed.save("bd_currency", "priceprecision", 2, "amtprecision", 2);
        usd = Seed.save("bd_currency", "priceprecision", 2, "amtprecision", 2);
        ch = Seed.save("ocdbd_channel", "currency", usd);
        // The channel is saved as its own order channel.
        Store.save(set(ch, "orderchannel", ch.getPkValue()));
        table = Seed.save("bd_exratetable");
        // The company's accounting system supplies the rate table and base currency that the form
        // copies into the header.
        Seed.save("bd_accountingsys_base", "baseacctorg", company, "exratetable", table, "basecurrrency", cny);
        // Effective from the epoch, so the rate applies on any current date.
        Seed.save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", 7.1, "effectdate", new Date(0));
        addr = Seed.save("ocdbd_channeladdress", "orderchannel", ch, "status", "C", "isdefault", true);
        box = Seed.save("bd_measureunits", "name", "箱");
        DynamicObject pcs = Seed.save("bd_measureunits");
        mat = Seed.save("bd_material", "taxrate", Seed.save("bd_taxrate", "taxrate", 13));
        // One box converts to 12 base units, so 2 boxes give base quantity 24.
        Seed.save("bd_measureunitconv", "material", mat, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        item = Seed.save("ocdbd_iteminfo", "material", mat, "orderunit", box, "baseunit", pcs, "thumbnail", "w.png");
        // Tax price 113 less 10 percent gives actual tax price 101.7; 113 without 13 percent tax
        // gives untaxed price 100.
        Seed.save("ocdbd_itemprice", "saleorg", org, "item", item, "unit", box, "currency", usd, "price", 113, "discount", 10);
        reason = Seed.save("ocdbd_returnreason");
    }

    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }

    // each pair: a basedata field holds the object, a number field the number (by value), else equal or null
    static void has(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object e = kv[i + 1], a = o.get(kv[i] + (e instanceof DynamicObject ? "_id" : ""));
            if (e instanceof DynamicObject) e = ((DynamicObject) e).getPkValue();
            // compareTo ignores scale, so an expected 7.1 matches a stored 7.10.
            if (e instanceof Number) assertEquals(0, new BigDecimal(e.toString()).compareTo(new BigDecimal(a.toString())), kv[i] + " " + a);
            else assertEquals(e, a, (String) kv[i]);
        }
    }

    static List<DynamicObject> rows(FormView v) {
        return v.getModel().getEntryEntity("itementry");
    }

    /**
     * supplierid carries the sale org and ch serves as both sale and order channel. Passing a sale
     * org without a company exercises the missing-settlement fallbacks.
     */
    FormView fromChannel(DynamicObject saleOrg) {
        return Seed.open(Seed.open(null, "ocsaa_channel"), F, "supplierid", saleOrg.getPkValue().toString(),
                "salechannelid", ch.getPkValue().toString(), "orderchannelid", ch.getPkValue().toString());
    }

    /**
     * Opens the item picker and selects the seeded item, which appends one row.
     */
    FormView pick(FormView v) {
        v.click("addentry");
        v.getChild().select(item.getPkValue());
        return v;
    }

    /**
     * The line orders 5 boxes with reqqty 2, the quantity a return takes over. Its two sub-rows
     * hold the item and other, so write-back can be checked per sub-row.
     */
    DynamicObject saleOrder(DynamicObject other) {
        DynamicObject so = set(BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder"), "saleorgid", org,
                "orderchannelid", ch, "settlecurrencyid", usd);
        DynamicObject line = set(so.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "materialid", mat,
                "unit", box, "qty", 5, "reqqty", 2, "price", 100, "actualtaxprice", 101.7);
        set(line.getDynamicObjectCollection("subentryentity").addNew(), "sub_itemid", item);
        set(line.getDynamicObjectCollection("subentryentity").addNew(), "sub_itemid", other);
        Store.save(so);
        return so;
    }

    /**
     * Shows the form from a return list through showForm, with the given status and the stored
     * return's id as orderId.
     */
    FormView fromReturnList(OperationStatus status, Object orderId) {
        FormView list = Seed.open(null, "ocsaa_retorder_req_list");
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(F);
        p.setStatus(status);
        p.setCustomParam("orderId", orderId);
        list.showForm(p);
        return list.getChild();
    }

    @Test // and a submitted new return keeps its number and sale channel
    void channelPageFillsHeader() {
        FormView v = fromChannel(org);
        DataModel m = v.getModel();
        // The settlement org is the sale org's company and the currency is the channel's. The base
        // currency and table come from the accounting system, and the rate is the seeded 7.1.
        has(m.getDataEntity(), "saleorg", org, "returnchannel", ch, "settlecurrencyid", usd,
                "settleorgid", company, "exchangeratetable", table, "basecurrencyid", cny, "consigneeaddress", addr,
                "exchangerate", 7.1, "billtype", 1019566135634448384L, "biztype", 688855385217756160L);
        assertTrue(((String) m.getValue("billno")).matches("\\d{12}"));
        m.setValue("returnreason", reason.getPkValue());
        // A reason and one row with quantity 1 are what submit needs to pass its checks.
        pick(v).getModel().setValue("qty", 1, 0);
        v.click("submit");
        has(Store.loadAll("ocbsoc_returnorder").get(0), "billno", m.getValue("billno"), "salechannel", ch);
    }

    @Test // rate 1 without a table rate; no company: no settlement org, no table, rate 1
    void exchangeRateFallbacks() {
        // A channel currency with no table rate keeps the table but falls back to rate 1.
        Store.save(set(ch, "currency", Seed.save("bd_currency")));
        has(fromChannel(org).getModel().getDataEntity(), "exchangeratetable", table, "exchangerate", 1);
        has(fromChannel(Seed.save("bos_org")).getModel().getDataEntity(), "settleorgid", null,
                "exchangeratetable", null, "exchangerate", 1);
    }

    @Test
    void saleOrderLinesAreLocked() {
        DynamicObject so = saleOrder(item);
        // Opened from the sale-order list with the order's id, the form copies the order's single
        // line.
        FormView v = Seed.open(Seed.open(null, "ocdma_saleorder_list"), F, "orderId", so.getPkValue());
        assertEquals(1, rows(v).size());
        DynamicObject r = rows(v).get(0);
        // Quantity 2 comes from reqqty and base quantity from 2 × 12 = 24; the row links back to
        // the source line's primary key.
        has(r, "qty", 2, "baseqty", 24, "price", 100, "actualtaxprice", 101.7,
                "srcbillentryid", so.getDynamicObjectCollection("itementry").get(0).getPkValue());
        // 2 × 101.7 gives 203.4.
        has(v.getModel().getDataEntity(), "sumtaxamount", 203.4, "totalqty", 2);
        assertTrue(v.isHidden("addentry") && v.isLocked("itemid", 0) && v.isLocked("qty", 0));
        // add and reduce leave the locked row at 2.
        v.click("add");
        v.click("reduce");
        has(r, "qty", 2);
    }

    @Test // and submit in edit status updates the stored return
    void storedReturnInEditAndView() {
        DynamicObject ret = set(BusinessDataServiceHelper.newDynamicObject("ocbsoc_returnorder"), "billno", "TH001",
                "saleorg", org, "returnchannel", ch, "returnreason", reason, "consigneeaddress", addr,
                "settlecurrencyid", usd, "remark", "包装破损");
        set(ret.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "materialid", mat, "unit", box, "qty", 3);
        set(ret.getDynamicObjectCollection("itementry").addNew(), "itemid", item, "materialid", mat, "unit", box, "qty", 1,
                "discount", 5);
        Store.save(ret);
        FormView v = fromReturnList(OperationStatus.EDIT, ret.getPkValue());
        has(v.getModel().getDataEntity(), "billno", "TH001", "returnreason", reason, "consigneeaddress", addr);
        assertEquals(2, rows(v).size());
        // 3 boxes × 12 gives 36, and changing the quantity to 4 recomputes 48.
        has(rows(v).get(0), "qty", 3, "baseqty", 36);
        v.getModel().setValue("qty", 4, 0);
        has(rows(v).get(0), "baseqty", 48);
        v.click("submit");
        List<DynamicObject> all = Store.loadAll("ocbsoc_returnorder");
        // Submit in EDIT updates the one stored return and keeps its remark and the second row's
        // discount.
        assertEquals(1, all.size());
        has(all.get(0), "billstatus", "B", "remark", "包装破损");
        has(all.get(0).getDynamicObjectCollection("itementry").get(1), "discount", 5);
        FormView w = fromReturnList(OperationStatus.VIEW, ret.getPkValue());
        assertEquals("已提交", w.<Label>getControl("billstatus").getText());
        assertEquals(2, rows(w).size());
        has(rows(w).get(0), "qty", 4);
    }

    @Test
    void addEntryPicksSellableItem() {
        DynamicObject banned = Seed.save("ocdbd_iteminfo");
        // Three items must stay out of the picker: one barred from sale for this org and channel,
        // one disabled, and one with the item type below.
        Seed.save("ocdbd_itemnsale", "saleorg", org, "channel", ch, "item", banned);
        Seed.save("ocdbd_iteminfo", "enable", "0");
        Seed.save("ocdbd_iteminfo", "itemtypeid", 870945697287898112L);
        FormView v = fromChannel(org);
        v.click("addentry");
        assertEquals(Collections.singletonList(item.getPkValue()), v.getChild().getListedPks());
        v.getChild().select(item.getPkValue());
        DynamicObject r = rows(v).get(0);
        // Row prices derive from the item price: 113 less the 10 discount gives 101.7, and 113
        // without the 13 tax gives 100.
        has(r, "materialid", mat, "unit", box, "thumbnail", "w.png", "taxrate", 13, "taxprice", 113, "discount", 10,
                "actualtaxprice", 101.7, "price", 100, "taxamount", 101.7);
        v.click("add"); // no rule: steps by 1
        has(r, "qty", 1, "baseqty", 12);
        has(v.getModel().getDataEntity(), "totalqty", 1, "sumtaxamount", 101.7);
        v.click("addentry");
        // Selecting nothing adds no row, so entrycount stays 1.
        v.getChild().select();
        assertEquals(1, rows(v).size());
        assertEquals(1, v.getModel().getValue("entrycount"));
    }

    @Test // base quantity: see storedReturnInEditAndView
    void quantityFollowsOrderRule() {
        // The rule for this org, item and unit steps by 5 boxes with a minimum of 10.
        Seed.save("ocdbd_orderqtyrule", "saleorg", org, "item", item, "unit", box, "qty", 5, "minqty", 10);
        FormView v = pick(fromChannel(org));
        DataModel m = v.getModel();
        DynamicObject r = rows(v).get(0);
        // 7 is below the minimum: the tip is shown and the value kept, but the header total stays
        // 0.
        m.setValue("qty", 7, 0);
        assertEquals("tip: 订货数量不能小于最小订货量10箱。", v.getMessages().get(0));
        has(r, "qty", 7);
        has(m.getDataEntity(), "sumtaxamount", 0);
        m.setValue("qty", 10, 0);
        // 10 × 101.7 gives 1017, which also becomes payamount.
        has(r, "taxamount", 1017);
        has(m.getDataEntity(), "totalqty", 10, "sumtaxamount", 1017, "payamount", 1017);
        v.click("add");
        has(r, "qty", 15);
        v.click("reduce");
        has(r, "qty", 10);
        // Reducing from 10 would drop below the minimum, so the quantity goes to 0; a negative
        // entry is likewise held at 0.
        v.click("reduce");
        has(r, "qty", 0);
        m.setValue("qty", -3, 0);
        has(r, "qty", 0);
        System.setProperty("ocsaa.orderquantitystrongcontrol", "true");
        m.setValue("qty", 12, 0); // strong control: next multiple up when adding, down when reducing
        assertEquals("tip: 订货数量必须是5箱的整数倍。", v.getMessages().get(1));
        // 12 is above the previous 0, so it rounds up to 15, giving 15 × 101.7 = 1525.5; 14 is
        // below 15 and so rounds down to 10.
        has(r, "qty", 15);
        has(m.getDataEntity(), "sumtaxamount", 1525.5);
        m.setValue("qty", 14, 0);
        has(r, "qty", 10);
    }

    @Test
    void addressPickerOffersChannelAddresses() {
        // Only this channel's addresses with status "C" are offered, in save order addr then a2.
        // The status "A" address and the other channel's address are left out.
        DynamicObject a2 = Seed.save("ocdbd_channeladdress", "orderchannel", ch, "status", "C");
        Seed.save("ocdbd_channeladdress", "orderchannel", ch, "status", "A");
        Seed.save("ocdbd_channeladdress", "orderchannel", Seed.save("ocdbd_channel"), "status", "C");
        FormView v = fromChannel(org);
        v.click("selectaddress");
        assertEquals(Arrays.asList(addr.getPkValue(), a2.getPkValue()), v.getChild().getListedPks());
        FormView w = fromChannel(org);
        // Without a return channel no picker opens, and a tip asks for a channel address first.
        w.getModel().setValue("returnchannel", null);
        w.click("selectaddress");
        assertNull(w.getChild());
        assertEquals(Collections.singletonList("tip: 请先设置渠道地址。"), w.getMessages());
    }

    @Test
    void submitSavesReturnAndWritesBack() {
        // The second sub-row holds a different item, so write-back must reach only the matching
        // sub-row.
        DynamicObject so = saleOrder(Seed.save("ocdbd_iteminfo"));
        FormView v = Seed.open(Seed.open(null, "ocdma_saleorder_list"), F, "orderId", so.getPkValue());
        v.getModel().setValue("returnreason", reason.getPkValue());
        v.click("submit");
        List<DynamicObject> all = Store.loadAll("ocbsoc_returnorder");
        assertEquals(1, all.size());
        has(all.get(0), "billstatus", "B", "returnreason", reason);
        has(all.get(0).getDynamicObjectCollection("itementry").get(0), "qty", 2, "baseqty", 24);
        DynamicObject line = Store.load("ocbsoc_saleorder", so.getPkValue()).getDynamicObjectCollection("itementry").get(0);
        List<DynamicObject> subs = line.getDynamicObjectCollection("subentryentity");
        // Submit writes the returned base quantity 24 back onto the sale-order line and onto the
        // sub-row for the same item.
        has(line, "joinreturnbaseqty", 24);
        has(subs.get(0), "sub_joinorderbaseqty", 24);
        has(subs.get(1), "sub_joinorderbaseqty", 0);
        // After the save the form opens the return index page, with toPage set to retapply.
        assertEquals("ocsaa_retorder_req_index", v.getChild().getEntityId());
        assertEquals("retapply", v.getChild().getFormShowParameter().getCustomParam("toPage"));
        FormView again = Seed.open(Seed.open(null, "ocdma_saleorder_list"), F, "orderId", so.getPkValue());
        again.getModel().setValue("returnreason", reason.getPkValue());
        again.click("submit"); // a second return of the same line adds to what was returned before
        line = Store.load("ocbsoc_saleorder", so.getPkValue()).getDynamicObjectCollection("itementry").get(0);
        subs = line.getDynamicObjectCollection("subentryentity");
        // 24 + 24 gives 48 on both the line and the matching sub-row, while the other sub-row
        // stays 0.
        has(line, "joinreturnbaseqty", 48);
        has(subs.get(0), "sub_joinorderbaseqty", 48);
        has(subs.get(1), "sub_joinorderbaseqty", 0);
    }

    @Test // submit checks reason, rows and each row's quantity; nothing is saved
    void submitChecks() {
        FormView v = fromChannel(org);
        // Each submit reports only its first failing check: first the missing reason, then the
        // missing rows, then the zero-quantity row.
        v.click("submit");
        v.getModel().setValue("returnreason", reason.getPkValue());
        v.click("submit");
        pick(v).getModel().setValue("qty", 1, 0);
        // The second picked row keeps quantity 0, so the tip names row 2.
        pick(v).click("submit");
        assertEquals(Arrays.asList("tip: 请选择退货原因。", "tip: 至少要有一条商品明细分录。", "tip: 第2行商品数量不能为0。"),
                v.getMessages());
        assertTrue(Store.loadAll("ocbsoc_returnorder").isEmpty());
    }

    @Test
    void clearingItemResetsRow() {
        FormView v = pick(fromChannel(org));
        v.getModel().setValue("qty", 2, 0);
        // Clearing the item empties material and unit and zeroes discount and prices, which drops
        // the header totals to 0.
        v.getModel().setValue("itemid", null, 0);
        has(rows(v).get(0), "materialid", null, "unit", null, "discount", 0, "taxprice", 0, "actualtaxprice", 0);
        has(v.getModel().getDataEntity(), "sumtaxamount", 0, "payamount", 0);
    }
}
