/*
 * Checks the mobile home page against seeded channels, sale orders and sale volumes. Channels are
 * linked to the reset user, and bills are dated by offsets from today. Each test opens ocsaa_home
 * and reads label texts, page-cache entries, messages and the child views its clicks open.
 * Quantities are powers of two per offset in DAYS, so a total quantity shows exactly which days a
 * period counted; sum derives the expected count and total for a period predicate.
 */
package kd.occ.ocsaa.formplugin.home;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.*;
import java.util.*;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CarouselFigure;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.occ.ocsaa.Seed;

class HomeTest {
    /**
     * Offsets from today; index i gets quantity 1 << i, so index 4 is today with quantity 16.
     */
    private static final int[] DAYS = {-40, -20, -6, -1, 0, 1, 6, 20, 40};
    /**
     * Static so bill numbers stay unique across tests, since JUnit builds a new test instance for
     * each test.
     */
    private static int bills;
    private long user;

    @BeforeEach
    void setUp() {
        user = Seed.reset("4").getLong("id");
    }

    private static DynamicObject channel(long user) {
        DynamicObject c = Seed.save("ocdbd_channel");
        // Passing -1L links the channel to a user id other than the current one, so its bills must
        // never be counted.
        Seed.save("ocdbd_userchannel", "user", user, "channel", c);
        return c;
    }

    private static Date day(int offset) {
        // Noon of the offset day in the system zone keeps the timestamp well inside that calendar
        // day.
        return Date.from(LocalDate.now().plusDays(offset).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static boolean inWeek(int d) {
        LocalDate now = LocalDate.now();
        // Weeks start on Monday: two dates share a week when their Mondays are equal.
        return now.plusDays(d).with(DayOfWeek.MONDAY).equals(now.with(DayOfWeek.MONDAY));
    }

    private static boolean inMonth(int d) {
        // Comparing the month alone is enough, since offsets of at most 40 days cannot reach the
        // same month of another year.
        return LocalDate.now().plusDays(d).getMonth() == LocalDate.now().getMonth();
    }

    private static void order(DynamicObject ch, String status, int day, Object qty, Object amount) {
        Seed.save("ocbsoc_saleorder", "billno", "X" + ++bills, "orderchannelid", ch, "billstatus", status, "orderdate", day(day),
                "sumqty", qty, "sumtaxamount", amount);
    }

    private static void volume(DynamicObject ch, String status, int day, Object... qtyAmount) {
        DynamicObject v = Seed.save("occbo_salevolume", "channel", ch, "billstatus", status, "bizdate", day(day));
        for (int i = 0; i < qtyAmount.length; i += 2) {
            DynamicObject r = v.getDynamicObjectCollection("entryentity").addNew();
            r.set("qty", qtyAmount[i]);
            r.set("amount", qtyAmount[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{v});
    }

    // {count, sum of 1 << i} of the DAYS in the span
    private static int[] sum(IntPredicate span) {
        int[] r = new int[2];
        for (int i = 0; i < DAYS.length; i++) {
            // For today only index 4 passes, giving {1, 16}; for tomorrow index 5 passes, giving
            // {1, 32}.
            if (span.test(DAYS[i])) {
                r[0]++;
                r[1] += 1 << i;
            }
        }
        return r;
    }

    private static String text(FormView v, String... keys) {
        StringJoiner j = new StringJoiner(" ");
        for (String k : keys) j.add(((Label) v.getControl(k)).getText());
        return j.toString();
    }

    private static Set<Object> ids(DynamicObject... channels) {
        Set<Object> s = new HashSet<>();
        for (DynamicObject c : channels) s.add(c.getPkValue());
        return s;
    }

    // "[1, 2]" or "1,2"
    private static Set<Object> ids(String text) {
        Set<Object> s = new HashSet<>();
        // Brackets and spaces are removed before splitting on commas, and each part is parsed as a
        // Long.
        for (String id : text.replaceAll("[\\[\\] ]", "").split(",")) s.add(Long.valueOf(id));
        return s;
    }

    private static Set<Object> listed(FormView v, String key) {
        v.click(key);
        FormView c = v.getChild();
        assertEquals("ocsaa_channel", c.getEntityId());
        Set<Object> rows = new HashSet<>();
        for (DynamicObject r : c.getModel().getEntryEntity("entryentity")) rows.add(r.getLong("channel_id"));
        // The channel list must hold exactly the ids passed in its channelids parameter.
        assertEquals(ids((String) c.getFormShowParameter().getCustomParam("channelids")), rows);
        return rows;
    }

    private static FormView home() {
        return Seed.open(null, "ocsaa_home");
    }

    private static String opened(FormView v, String key) {
        v.click(key);
        return v.getChild().getEntityId() + " " + v.getChild().getFormShowParameter().getCustomParam("fromFormId");
    }

    @Test
    void openingFillsCarouselCountAndTodaysOrders() {
        Seed.save("ocsaa_banner", "name", "新品");
        Seed.save("ocsaa_banner", "name", "促销");
        DynamicObject c1 = channel(user), c2 = channel(user), c3 = channel(user), other = channel(-1L);
        order(c1, "B", 0, 2, "10.50");
        order(c1, "C", 0, 3, 1000);
        order(c2, "B", 0, 5, "234.25");
        order(c3, "A", 0, 100, 100);
        order(other, "B", 0, 100, 100);
        FormView home = home();
        assertEquals(Arrays.asList("新品", "促销"), ((CarouselFigure) home.getControl("carouselfigureap")).getItems());
        // Three linked channels; c1 and c2 have orders, while c3 counts as having none because its
        // only order has status "A". The B and C orders number 3, with quantity 2 + 3 + 5 = 10 and
        // amount 10.50 + 1000 + 234.25 = 1244.75. The other user's order is ignored.
        assertEquals("3 2 1 3 10 1244.75",
                text(home, "channel_count_num", "channelorder", "channelnoorder", "ordercount", "orderqty", "orderamount"));
        assertEquals(ids(c1, c2), ids(home.getPageCache().get("orderchannelset")));
        assertEquals(ids(c3), ids(home.getPageCache().get("noorderchannelset")));
        assertTrue(home.getMessages().isEmpty());
    }

    @Test
    void withoutChannelsTipsAndPanelsOpenNothing() {
        DynamicObject other = channel(-1L);
        order(other, "B", 0, 1, 1);
        volume(other, "C", 0, 1, 1);
        FormView home = home();
        assertEquals(Arrays.asList("tip: 未设置可用的用户渠道，请先设置可用的渠道。"), home.getMessages());
        // The order-count label is empty here, which shows as the doubled space.
        assertEquals("0  0 0.00", text(home, "channel_count_num", "ordercount", "channelsaleqty", "channelsaleamount"));
        home.click("channelorderpanel");
        home.click("channelnoorderpanel");
        assertNull(home.getChild());
    }

    @Test
    void dateSelectRecomputesOrderPanel() {
        DynamicObject c = channel(user);
        for (int i = 0; i < DAYS.length; i++) order(c, "B", DAYS[i], 1 << i, 1);
        FormView home = home();
        // Keys "B", "D", "E" and "C" select tomorrow, this week, this month and today, matched by
        // the spans below. Every order has amount 1, so only the quantities tell the days apart.
        String[] keys = {"B", "D", "E", "C"};
        IntPredicate[] spans = {d -> d == 1, HomeTest::inWeek, HomeTest::inMonth, d -> d == 0};
        for (int k = 0; k < 4; k++) {
            home.getModel().setValue("dateselect", keys[k]);
            int[] r = sum(spans[k]);
            assertEquals(r[0] + " " + r[1], text(home, "ordercount", "orderqty"), keys[k]);
        }
    }

    @Test
    void salePanelSumsAuditedVolumes() {
        DynamicObject c = channel(user), other = channel(-1L);
        BigDecimal price = new BigDecimal("1234.565");
        // Each audited volume has a row of 1 << i units at price 1234.565 and a row of 1000 units
        // at amount 1. A period's quantity is therefore r[1] + 1000 * r[0] and its amount price *
        // r[1] + r[0]; for today that gives 1016 and 19,754.04.
        for (int i = 0; i < DAYS.length; i++) volume(c, "C", DAYS[i], 1 << i, price.multiply(BigDecimal.valueOf(1 << i)), 1000, 1);
        // An unaudited volume and another user's volume must both be left out of every period.
        volume(c, "B", 0, 7, 7);
        volume(other, "C", 0, 7, 7);
        FormView home = home();
        String[] keys = {"channelsale", "weeksale", "monthsale"};
        IntPredicate[] spans = {d -> d == 0, HomeTest::inWeek, HomeTest::inMonth};
        for (int k = 0; k < 3; k++) {
            int[] r = sum(spans[k]);
            String amount = String.format(Locale.US, "%,.2f", price.multiply(BigDecimal.valueOf(r[1])).add(BigDecimal.valueOf(r[0])));
            assertEquals(r[1] + 1000 * r[0] + " " + amount, text(home, keys[k] + "qty", keys[k] + "amount"));
        }
    }

    @Test
    void entriesInvokeParentOrOpenForms() {
        DynamicObject c1 = channel(user), c2 = channel(user), c3 = channel(user);
        order(c1, "B", 0, 1, 1);
        FormView alone = home();
        alone.click("customerorder");
        assertNull(alone.getChild());
        // Inside the main page, customerorder and channel_count open no form; each is passed to
        // the parent as a "channel" operation.
        FormView parent = Seed.open(null, "ocsaa_main"), home = Seed.open(parent, "ocsaa_home");
        home.click("customerorder");
        home.click("channel_count");
        assertEquals(Arrays.asList("channel", "channel"), parent.getOperations());
        assertEquals("ocdma_saleorder_list ocsaa_home", opened(home, "myorder"));
        assertEquals("ocdma_salevolumerpt ocsaa_home", opened(home, "salerptdetail"));
        assertEquals(ids(c1), listed(home, "channelorderpanel"));
        assertEquals(ids(c2, c3), listed(home, "channelnoorderpanel"));
        FormView last = home.getChild();
        // Tomorrow has no orders, so the order panel opens no new child and the last child stays
        // the same. All three channels then fall into the no-order list.
        home.getModel().setValue("dateselect", "B");
        home.click("channelorderpanel");
        assertSame(last, home.getChild());
        assertEquals(ids(c1, c2, c3), listed(home, "channelnoorderpanel"));
    }
}
