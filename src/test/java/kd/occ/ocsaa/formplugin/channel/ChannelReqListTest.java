/*
 * Checks the channel request list ocsaa_channelreqlist and the index form that hosts it. The list
 * shows only the current user's requests, filtered by a case-insensitive search on name or number,
 * by a date span that defaults to today, and by an optional start and end date. Opening a request
 * or a new one from the list, and closing it, must reload the list so that requests saved
 * meanwhile appear. Each test signs in a fresh user of type "1".
 */
package kd.occ.ocsaa.formplugin.channel;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.occ.ocsaa.Seed;

class ChannelReqListTest {
    private static final String LIST = "ocsaa_channelreqlist";
    private long me;

    @BeforeEach
    void setUp() {
        me = Seed.reset("1").getLong("id");
    }

    /**
     * Uses the system zone, so the boundaries fall on the same local midnights that LocalDate.now
     * uses.
     */
    private static Date at(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A negative argument gives a future day; day(-1) is tomorrow's midnight.
     */
    private static Date day(int daysAgo) {
        return at(LocalDate.now().minusDays(daysAgo).atStartOfDay());
    }

    private Object req(String name, String number, Date reqdate, long creator) {
        return Seed.save("ocdbd_channelreq", "name", name, "number", number, "reqdate", reqdate, "creator", creator).getPkValue();
    }

    // own requests of today, search on name or number, date range from first day start to last day end
    @Test
    void listFiltersByCreatorSearchAndDates() {
        // a and b are today's own requests; c is 200 days old, and the fourth belongs to another
        // creator, so the first page lists only a and b.
        Object a = req("North shop", "R001", new Date(), me), b = req("South shop", "R002", new Date(), me);
        Object c = req("North old", "R003", day(200), me);
        req("North shop", "R004", new Date(), Seed.save("bos_user", "name", "other").getLong("id"));
        FormView v = Seed.open(null, LIST);
        assertEquals(asList(a, b), v.getListedPks());
        v.search("search", "NORTH");
        assertEquals(asList(a), v.getListedPks());
        v.search("search", "r002");
        assertEquals(asList(b), v.getListedPks());
        // The start is 23:00 of c's day, while c was made at that day's midnight.
        v.getModel().setValue("startdate", at(LocalDate.now().minusDays(200).atTime(23, 0)));
        assertEquals(asList(b), v.getListedPks()); // start alone: span (today) still applies
        v.search("search", "");
        // With both dates set, the range runs from the start of the first day to the end of
        // yesterday, so c at midnight is inside and today's requests are outside.
        v.getModel().setValue("enddate", day(1));
        assertEquals(asList(c), v.getListedPks());
        v.getModel().setValue("enddate", day(0));
        assertEquals(asList(a, b, c), v.getListedPks());
        v.search("search", "north");
        // Name search combines with the date range: a and c match north, b does not.
        assertEquals(asList(a, c), v.getListedPks());
    }

    // each span lists from 00:00 of its first day; none or an unknown span lists today only
    @Test
    void spanListsFromItsFirstDay() {
        // today sits exactly at midnight and yesterday one second before it, so they test the
        // lower bound of the default span.
        Object today = req("t", "T", day(0), me), yesterday = req("y", "Y", new Date(day(0).getTime() - 1000), me);
        // Tomorrow's request must stay out, so the default span ends with today.
        req("n", "N", day(-1), me);
        FormView v = Seed.open(null, LIST);
        assertEquals(asList(today), v.getListedPks());
        LocalDate t = LocalDate.now();
        // First days of spans A to D: this week's Monday, the first of the month, 90 days ago and
        // the first of the year.
        LocalDate[] firsts = {t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), t.withDayOfMonth(1),
                t.minusDays(90), t.withDayOfYear(1)};
        String[] spans = {"A", "B", "C", "D"};
        for (int i = 0; i < 4; i++) {
            Date first = at(firsts[i].atStartOfDay());
            // in sits at the span's first midnight and out one second earlier, so each span is
            // checked at its exact start.
            Object in = req("in", spans[i], first, me), out = req("out", spans[i], new Date(first.getTime() - 1000), me);
            v.getModel().setValue("searchdatespan", spans[i]);
            assertTrue(v.getListedPks().containsAll(asList(in, today)), spans[i]);
            assertFalse(v.getListedPks().contains(out), spans[i]);
        }
        // An unknown span falls back to today only: yesterday and a 400-day-old request are both
        // left out.
        v.getModel().setValue("searchdatespan", "X");
        assertTrue(v.getListedPks().contains(today));
        assertFalse(v.getListedPks().contains(yesterday));
        assertFalse(v.getListedPks().contains(req("old", "O", day(400), me)));
    }

    // a tapped row opens its request; closing refreshes the list
    @Test
    void rowOpensRequestAndCloseRefreshes() {
        Object a = req("North shop", "R001", new Date(), me), b = req("South shop", "R002", new Date(), me);
        FormView v = Seed.open(null, LIST);
        // Tapping row 1 opens b, the second listed request, with its name and number loaded.
        v.clickRow("billlistap", 1);
        FormView c = v.getChild();
        assertEquals("ocsaa_channelreqmob", c.getEntityId());
        assertEquals(String.valueOf(b), String.valueOf(c.getFormShowParameter().getCustomParam("id")));
        assertEquals("South shop", c.getModel().getValue("name"));
        assertEquals("R002", c.getModel().getValue("number"));
        // Saved while the child is open, so it appears only if closing reloads the list.
        Object d = req("East shop", "R005", new Date(), me);
        c.close();
        assertEquals(asList(a, b, d), v.getListedPks());
    }

    // applychannel opens a new request; the submitted request is listed after closing
    @Test
    void applyOpensNewRequestAndCloseRefreshes() {
        FormView v = Seed.open(null, LIST);
        v.click("applychannel");
        FormView c = v.getChild();
        assertEquals("ocsaa_channelreqmob", c.getEntityId());
        assertEquals(OperationStatus.ADDNEW, c.getFormShowParameter().getStatus());
        // A new request is opened without an id parameter.
        assertNull(c.getFormShowParameter().getCustomParam("id"));
        c.getModel().setValue("name", "East shop");
        c.click("submit");
        c.close();
        // Only the submitted request is listed, so the list reloads after the new form closes.
        assertEquals(asList(c.getModel().getValue("id")), v.getListedPks());
    }

    // the index shows the request list in "list"; applychannel opens the new form, closing shows the list again
    @Test
    void indexShowsListAndApplyForm() {
        Object a = req("North shop", "R001", day(200), me);
        // The index opens the request list as a child shown in its "list" container.
        FormView v = Seed.open(null, "ocsaa_channelreqindex");
        FormView l = v.getChild();
        assertTrue(l.getFormShowParameter() instanceof ListShowParameter);
        assertEquals("ocdbd_channelreq", l.getEntityId());
        assertEquals(ShowType.InContainer, l.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("list", l.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(asList(a), l.getListedPks());
        v.click("applychannel");
        FormView c = v.getChild();
        // The index's apply button opens form ocdbd_channelreq_mob in add-new status, not the form
        // id the list uses.
        assertEquals("ocdbd_channelreq_mob", c.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, c.getFormShowParameter().getStatus());
        Object b = req("South shop", "R002", new Date(), me);
        c.close();
        // After the apply form closes, the list is shown again and includes the request saved in
        // between.
        l = v.getChild();
        assertEquals("ocdbd_channelreq", l.getEntityId());
        assertEquals("list", l.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(asList(a, b), l.getListedPks());
    }
}
