/*
 * Drives the mobile channel list form ocsaa_channel through FormView as the host would. It checks
 * the ten-row first page with per-channel order and balance totals, search, scrolling, the
 * ServiceLoader-listed extension, and the buttons that open child forms for the current row. Each
 * test signs in a fresh channel user, saves org 1001 for the supply relations, and turns the
 * extension off. Channels appear in the list only after auth links them to that user.
 */
package kd.occ.ocsaa.formplugin.channel;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.IntStream;

import org.junit.jupiter.api.*;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.occ.ocsaa.Seed;
import kd.sdk.occ.ocsaa.extpoint.IChannelPluginExt;

public class ChannelPluginTest {
    /**
     * TIP is the message expected when the current row's channel has no enabled supply relation.
     */
    static final String E = "entryentity", TIP = "tip: 当前渠道无对应的供货关系";
    private long user;
    private DynamicObject org;

    // Listed for ServiceLoader; acts only while on.
    public static class Ext implements IChannelPluginExt {
        /**
         * Static, because the instance comes from the service loader and the test cannot reach it;
         * tests switch it on only where needed.
         */
        static boolean on;
        /**
         * Drops channel Q01 from the query, so mine(3) lists only Q02 and Q03.
         */
        public void setFilter(QFilter f) { if (on) f.and("number", "!=", "Q01"); }
        public void afterCreateData(IDataModel m, List<DynamicObject> rows) { if (on) rows.forEach(r -> r.set("area", "ext")); }
    }

    @BeforeEach
    void setUp() {
        // Turned off before anything opens, so a test that ends early never leaves the extension
        // acting on the next one.
        Ext.on = false;
        user = Seed.reset("4").getLong("id");
        org = Seed.save("bos_org", "number", "1001");
    }

    private DynamicObject auth(DynamicObject c) {
        Seed.save("ocdbd_userchannel", "user", user, "channel", c);
        return c;
    }

    private List<DynamicObject> mine(int n) {
        // Numbers are two-digit (Q01 to Qn), so the search for q1 matches exactly Q10 to Q12.
        return IntStream.rangeClosed(1, n).mapToObj(i -> auth(ch("number", String.format("Q%02d", i)))).collect(toList());
    }

    private static DynamicObject ch(Object... values) { return Seed.save("ocdbd_channel", values); }
    private static FormView open(Object... params) { return Seed.open(null, "ocsaa_channel", params); }
    /**
     * Reads channel_id from every entry row, in display order.
     */
    private static List<Object> rows(FormView v) { return v.getModel().getEntryEntity(E).stream().map(r -> r.get("channel_id")).collect(toList()); }
    private static List<Object> ids(List<DynamicObject> cs) { return cs.stream().map(DynamicObject::getPkValue).collect(toList()); }
    private static String child(FormView v) { return v.getChild().getEntityId(); }
    private static Object param(FormView v, String key) { return v.getChild().getFormShowParameter().getCustomParam(key); }

    /**
     * day shifts the order date by whole days from now, so 0 is today and -1 is yesterday.
     */
    private static void order(String no, DynamicObject c, String status, int day, int qty, int amt) {
        Seed.save("ocbsoc_saleorder", "billno", no, "orderchannelid", c, "billstatus", status,
                "orderdate", new Date(System.currentTimeMillis() + day * 86400000L), "sumqty", qty, "sumtaxamount", amt);
    }

    /**
     * Saves a supply relation under the test org in which saleChannel supplies order channel c,
     * with the given enable flag.
     */
    private DynamicObject rel(DynamicObject c, DynamicObject saleChannel, String enable) {
        return Seed.save("ocdbd_channel_authorize", "saleorg", org, "salechannel", saleChannel, "orderchannel", c, "enable", enable);
    }

    // page 1 of the enabled authorised channels with today's figures; channelids wins.
    @Test
    void opensFirstPageWithTotals() {
        // Disabled, so it must not appear even though it is authorised.
        auth(ch("number", "Q00", "enable", "0"));
        Object area = Seed.save("bd_admindivision", "fullname", "浙江省_杭州市").getPkValue();
        DynamicObject c = auth(ch("number", "Q01", "area", area, "address", "文三路1号"));
        List<DynamicObject> cs = new ArrayList<>(asList(c));
        // Twelve authorised channels in all, so the first page shows only the first ten.
        cs.addAll(mine(11));
        DynamicObject other = ch("number", "Z01");
        order("X1", c, "B", 0, 2, 10);
        order("X1", c, "C", 0, 3, 20);
        order("X2", c, "C", 0, 1, 5);
        // Status A and yesterday's X4 are left out, so only X1 and X2 count: quantity 2+3+1 = 6,
        // amount 10+20+5 = 35, and 2 distinct bill numbers.
        order("X3", c, "A", 0, 99, 99);
        order("X4", c, "C", -1, 99, 99);
        order("X5", other, "C", 0, 99, 99);
        int[] bal = {10, 5, 7, 9, 1000};
        for (int i = 0; i < bal.length; i++) {
            // Account types A, A, B, C, C: A sums to 10+5 = 15, B gives 7 and C gives 9, because
            // the 1000 balance belongs to the other channel.
            DynamicObject t = Seed.save("ocdbd_accounttype", "accounttype", "AABCC".substring(i, i + 1));
            Seed.save("ocdbd_rebateaccount", "channel", i < 4 ? c : other, "accounttype", t, "availablebalance", bal[i]);
        }
        Seed.save("ocdbd_budgetbalance", "channel", c, "availableamount", 20);
        // The disabled budget row of 50 is ignored, so the available amount stays 20.
        Seed.save("ocdbd_budgetbalance", "channel", c, "availableamount", 50, "enable", "0");

        FormView v = open();
        assertEquals(ids(cs.subList(0, 10)), rows(v));
        IDataModel m = v.getModel();
        String[] keys = {"orderqty", "orderamount", "rebateaccount", "marketbalance", "prepaymentaccount", "marketavailablebalance"};
        int[] want = {6, 35, 15, 7, 9, 20};
        for (int i = 0; i < keys.length; i++) assertEquals(0, new BigDecimal(want[i]).compareTo((BigDecimal) m.getValue(keys[i], 0)), keys[i]);
        assertEquals(2, m.getValue("ordercount", 0));
        // The underscore in the division's full name is dropped and the address is appended.
        assertEquals("浙江省杭州市文三路1号", m.getValue("area", 0));
        assertEquals(0, m.getValue("ordercount", 1));

        // channelids replaces the authorised list, so even the unauthorised channel is listed; the
        // row order does not follow the parameter's order.
        assertEquals(asList(cs.get(1).getPkValue(), other.getPkValue()),
                rows(open("channelids", other.getPkValue() + "," + cs.get(1).getPkValue())));
    }

    // the extension sees the filter and the rows.
    @Test
    void extensionSeesFilterAndRows() {
        List<DynamicObject> cs = mine(3);
        Ext.on = true;
        FormView v = open();
        assertEquals(ids(cs.subList(1, 3)), rows(v));
        assertEquals("ext", v.getModel().getValue("area", 0));
    }

    // search reloads page 1 of the channels matching name or number.
    @Test
    void searchReloadsFirstPage() {
        List<DynamicObject> cs = mine(12);
        DynamicObject west = auth(ch("number", "W01", "name", "西湖店"));
        FormView v = open();
        // Page 2 is loaded first to show that a search starts again from page 1.
        v.loadNextPage(E);
        v.search("search", "q1");
        assertEquals(ids(cs.subList(9, 12)), rows(v));
        v.search("search", "西湖");
        assertEquals(asList(west.getPkValue()), rows(v));
        v.search("search", "zzz");
        assertEquals(0, rows(v).size());
        // A blank search lists the unfiltered first page again.
        v.search("search", " ");
        assertEquals(ids(cs.subList(0, 10)), rows(v));
    }

    // scrolling appends the next page; past the last page nothing changes.
    @Test
    void scrollingAppendsPages() {
        List<DynamicObject> cs = mine(12);
        FormView v = open();
        v.loadNextPage(E);
        assertEquals(ids(cs), rows(v));
        // Past the last page, a further load leaves the twelve rows as they are.
        v.loadNextPage(E);
        assertEquals(ids(cs), rows(v));
    }

    // order and balance query open for the tapped row's channel.
    @Test
    void queriesOpenForTappedChannel() {
        Object id = mine(2).get(1).getPkValue();
        FormView v = open();
        // Selects the second row; the buttons act on the current row's channel.
        v.getModel().setEntryCurrentRowIndex(E, 1);
        v.click("orderquery");
        assertEquals(asList("ocdma_saleorder_list", "ocsaa_channel", id), asList(child(v), param(v, "fromFormId"), param(v, "channelId")));
        v.click("balancequery");
        assertEquals(asList("ocdma_amountindex", id), asList(child(v), param(v, "channelId")));
    }

    // no enabled relation gives the tip, one opens the order form, several open the picker.
    @Test
    void customerOrderChoosesRelation() {
        List<DynamicObject> cs = mine(3);
        // Q01 has only a disabled relation, Q02 has one enabled relation, and Q03 has two enabled
        // relations plus a disabled one.
        rel(cs.get(0), cs.get(2), "0");
        DynamicObject one = rel(cs.get(1), cs.get(2), "1");
        DynamicObject a = rel(cs.get(2), cs.get(0), "1"), b = rel(cs.get(2), cs.get(1), "1");
        rel(cs.get(2), cs.get(0), "0");
        FormView v = open();
        // The current row is still row 0, so the tip is shown instead of a form.
        v.click("customerorder");
        assertEquals(asList(TIP), v.getMessages());
        v.getModel().setEntryCurrentRowIndex(E, 1);
        v.click("customerorder");
        // supplierid carries the relation's primary key as a string.
        assertEquals(asList("ocsaa_customerorder_add", "" + one.getPkValue()), asList(child(v), param(v, "supplierid")));
        v.getModel().setEntryCurrentRowIndex(E, 2);
        v.click("customerorder");
        // Several enabled relations open a picker listing exactly the enabled ones, in order.
        assertEquals(ids(asList(a, b)), v.getChild().getListedPks());
        v.getChild().select(b.getPkValue());
        assertEquals(asList("ocsaa_customerorder_add", "" + b.getPkValue()), asList(child(v), param(v, "supplierid")));
    }

    // the same choice, then the return form opens filled from the relation.
    @Test
    void returnOrderOpensFilledForm() {
        List<DynamicObject> cs = mine(3);
        rel(cs.get(1), cs.get(0), "1");
        rel(cs.get(2), cs.get(0), "1");
        DynamicObject b = rel(cs.get(2), cs.get(1), "1");
        FormView v = open();
        v.click("returnorder");
        assertEquals(asList(TIP), v.getMessages());
        v.getModel().setEntryCurrentRowIndex(E, 1);
        v.click("returnorder");
        // With a single relation the return form opens directly, filled from the relation with cs0
        // as the sale channel.
        returned(v.getChild(), cs.get(0), cs.get(1));
        v.getModel().setEntryCurrentRowIndex(E, 2);
        v.click("returnorder");
        v.getChild().select(b.getPkValue());
        returned(v.getChild(), cs.get(1), cs.get(2));
    }

    /**
     * Unlike the customer order, supplierid here is the sale org's id; all three ids are passed as
     * strings and also set on the model's fields.
     */
    private void returned(FormView r, DynamicObject sale, DynamicObject order) {
        assertEquals("ocbsoc_returnmobedit", r.getEntityId());
        List<Object> pks = ids(asList(org, sale, order));
        Map<String, Object> p = r.getFormShowParameter().getCustomParams();
        assertEquals(pks.stream().map(String::valueOf).collect(toList()), asList(p.get("supplierid"), p.get("salechannelid"), p.get("orderchannelid")));
        IDataModel m = r.getModel();
        assertEquals(pks, asList(m.getValue("saleorg_id"), m.getValue("salechannel_id"), m.getValue("returnchannel_id")));
    }

    // the channel panel opens in edit status; closing calls the list back.
    @Test
    void channelPanelOpensInEdit() {
        List<DynamicObject> cs = mine(2);
        FormView v = open();
        v.getModel().setEntryCurrentRowIndex(E, 1);
        v.click("channelpanel");
        FormView p = v.getChild();
        assertEquals(asList("ocsaa_channelmobedit", OperationStatus.EDIT, "" + cs.get(1).getPkValue()),
                asList(p.getEntityId(), p.getStatus(), param(v, "id")));
        // The close callback's action id tells the list which child closed.
        assertEquals("channelpanel", p.getFormShowParameter().getCloseCallBack().getActionId());
        p.close();
        // After the panel closes, the list still shows the same channels.
        assertEquals(ids(cs), rows(v));
    }

    // applychannel opens the channel request in add-new status.
    @Test
    void applyChannelOpensRequest() {
        mine(1);
        FormView v = open();
        v.click("applychannel");
        assertEquals(asList("ocsaa_channelreqmob", OperationStatus.ADDNEW), asList(child(v), v.getChild().getStatus()));
    }
}
