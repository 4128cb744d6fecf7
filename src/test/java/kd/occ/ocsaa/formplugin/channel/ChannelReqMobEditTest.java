/*
 * Drives the mobile channel-request form through stub views. Each test seeds records with Seed and
 * opens the form with open or from a list. It then sets model values or clicks controls, and
 * checks values, hidden or locked controls, the primary keys a picker lists, messages and what
 * Store holds. setUp runs before every test and gives it a freshly reset user and its own sale
 * org. Pickers and the map open as child views after a click, and whatever a child returns lands
 * in the parent's model.
 */
package kd.occ.ocsaa.formplugin.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.occ.ocbase.common.customcontrol.custommap.CustomGeoMapPoint;
import kd.occ.ocsaa.Seed;

class ChannelReqMobEditTest {
    static final String FORM = "ocsaa_channelreqmob";
    private DynamicObject user;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Reset as "1"; channelUserParentFixed resets again as "4" to reach the branch where the
        // parent channel is fixed.
        user = Seed.reset("1");
        org = Seed.save("bos_org");
    }

    /**
     * Parameters alternate key and value, for example "id" followed by a bill id; no parent view
     * is given.
     */
    private FormView open(Object... params) { return Seed.open(null, FORM, params); }
    private long id(DynamicObject o) { return o.getLong("id"); }
    private Object val(FormView v, String key) { return v.getModel().getValue(key); }
    /**
     * The click opens the field's list as a child view, which is returned so its listed primary
     * keys can be checked.
     */
    private FormView picker(FormView v, String field) { v.click(field); return v.getChild(); }

    private DynamicObject channel(Object... values) { return Seed.save("ocdbd_channel", values); }

    /**
     * t[i] carries typeid i + 1. The tests expect typeids 2 and 3 for a channel user and 1 to 3
     * for others, with isstore true for typeids 2 and 3 and false for 1.
     */
    private DynamicObject[] types() {
        DynamicObject[] t = new DynamicObject[4];
        for (int i = 0; i < 4; i++) t[i] = Seed.save("ocdbd_channeltype", "typeid", String.valueOf(i + 1));
        return t;
    }

    @Test // new request defaults; the system parameter picks the hidden button
    void newRequestDefaults() {
        DynamicObject part = Seed.save("bos_org");
        DynamicObject main = Seed.save("bos_org");
        // The rows go in the order part, main, org, and only the first is a part-time job. The
        // expected department is therefore main, the first row without ispartjob, even though org
        // also qualifies.
        for (DynamicObject d : new DynamicObject[]{part, main, org}) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", d);
            row.set("ispartjob", d == part);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        FormView v = open();
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The number is today's yyyyMMdd date followed by exactly four digits.
        assertTrue(((String) val(v, "number")).matches(today + "\\d{4}"));
        assertEquals(today, new SimpleDateFormat("yyyyMMdd").format((Date) val(v, "reqdate")));
        assertEquals("A", val(v, "salecontrolmode"));
        assertEquals(",1,2,3,", val(v, "channelfunctions"));
        assertEquals(id(user), val(v, "saler_id"));
        assertEquals(id(main), val(v, "department_id"));
        assertTrue(v.isHidden("authsuccess") && !v.isHidden("submit"));
        // Without this property submit shows and authsuccess is hidden; with "B" the next opened
        // view swaps them.
        System.setProperty("ocsaa.channelreqmobiletype", "B");
        v = open();
        assertTrue(v.isHidden("submit") && !v.isHidden("authsuccess"));
    }

    @Test // channel user: agency channel as locked parent, its sale org, two store types
    void channelUserParentFixed() {
        user = Seed.reset("4");
        org = Seed.save("bos_org");
        DynamicObject[] t = types();
        DynamicObject agency = channel("saleorg", org);
        // This non-agency link points to a channel with a different sale org, so the checks show
        // that parent and sale org come only from the isagency link.
        Seed.save("ocdbd_userchannel", "user", id(user), "channel", channel("saleorg", Seed.save("bos_org")), "isagency", false);
        Seed.save("ocdbd_userchannel", "user", id(user), "channel", agency, "isagency", true);
        FormView v = open();
        assertTrue(v.isHidden("saleorg") && v.isLocked("parent"));
        assertEquals(id(agency), val(v, "parent_id"));
        assertEquals(id(org), val(v, "saleorg_id"));
        assertEquals("B", val(v, "channelproperty"));
        assertEquals(Arrays.asList(id(t[1]), id(t[2])), picker(v, "channeltype").getListedPks());
        assertTrue(v.getMessages().isEmpty());
        // Once the agency's sale org is cleared and saved, the next opening reports the empty
        // parent sale org as an error.
        agency.set("saleorg", null);
        SaveServiceHelper.save(new DynamicObject[]{agency});
        assertTrue(open().getMessages().contains("error: 上级渠道的销售组织为空。"));
    }

    @Test // any other user picks among enabled authorised channels and three types
    void otherUserPicksAuthorisedParent() {
        DynamicObject[] t = types();
        DynamicObject mine = channel();
        // This unlinked enabled channel, and the linked channel with enable "0" below, must both
        // stay out of the parent picker.
        channel();
        Seed.save("ocdbd_userchannel", "user", id(user), "channel", mine);
        Seed.save("ocdbd_userchannel", "user", id(user), "channel", channel("enable", "0"));
        FormView v = open();
        assertFalse(v.isHidden("saleorg") || v.isLocked("parent"));
        // No parent is filled in for this user, so the basedata id reads 0 and typeid 4 is never
        // offered.
        assertEquals(0L, val(v, "parent_id"));
        assertEquals(Arrays.asList(id(mine)), picker(v, "parent").getListedPks());
        assertEquals(Arrays.asList(id(t[0]), id(t[1]), id(t[2])), picker(v, "channeltype").getListedPks());
    }

    @Test // a stored request fills the page; only status A stays editable
    void openStoredRequest() {
        DynamicObject b = Seed.save("ocdbd_channelreq", "number", "R1", "name", "老渠道", "status", "B", "saleorg", org);
        // The id goes in as a string; a stored bill with status "B" opens read-only in VIEW.
        FormView v = open("id", String.valueOf(id(b)));
        assertEquals("R1", val(v, "number"));
        assertEquals("老渠道", val(v, "name"));
        assertEquals(id(org), val(v, "saleorg_id"));
        assertEquals(OperationStatus.VIEW, v.getStatus());
        DynamicObject a = Seed.save("ocdbd_channelreq", "number", "R2", "status", "A");
        // A leading space in the id string still finds the bill, and status "A" opens in ADDNEW so
        // it stays editable.
        v = open("id", " " + id(a));
        assertEquals("R2", val(v, "number"));
        assertEquals(OperationStatus.ADDNEW, v.getStatus());
    }

    @Test // channel type sets isstore; parent sets property, sale channel and sale org
    void typeAndParentChanges() {
        DynamicObject[] t = types();
        FormView v = open();
        // setValue takes the channel type's primary key: typeids 2 and 3 set isstore and typeid 1
        // clears it.
        v.getModel().setValue("channeltype", id(t[1]));
        assertEquals(true, val(v, "isstore"));
        v.getModel().setValue("channeltype", id(t[0]));
        assertEquals(false, val(v, "isstore"));
        v.getModel().setValue("channeltype", id(t[2]));
        assertEquals(true, val(v, "isstore"));
        DynamicObject p = channel("saleorg", org);
        // Choosing a parent sets channelproperty to "B". It also copies the parent into
        // salechannel and its sale org into saleorg, then locks saleorg.
        v.getModel().setValue("parent", id(p));
        assertEquals("B", val(v, "channelproperty"));
        assertEquals(id(p), val(v, "salechannel_id"));
        assertEquals(id(org), val(v, "saleorg_id"));
        assertTrue(v.isLocked("saleorg"));
        // Clearing the parent undoes each step: property back to "A", both ids 0 and saleorg
        // unlocked.
        v.getModel().setValue("parent", null);
        assertEquals("A", val(v, "channelproperty"));
        assertEquals(0L, val(v, "salechannel_id"));
        assertEquals(0L, val(v, "saleorg_id"));
        assertFalse(v.isLocked("saleorg"));
    }

    @Test // only leaf groups of the named class standard
    void groupPickerLeavesOfStandard() {
        // The picker is expected to filter on exactly this class standard id; std + 1 serves as
        // another standard.
        long std = 836014120472951808L;
        // Of the three groups only this one qualifies: the next is not a leaf and the third
        // belongs to another standard.
        DynamicObject leaf = Seed.save("ocdbd_channelgroup", "classstandard", std, "isleaf", true);
        Seed.save("ocdbd_channelgroup", "classstandard", std, "isleaf", false);
        Seed.save("ocdbd_channelgroup", "classstandard", std + 1, "isleaf", true);
        assertEquals(Arrays.asList(id(leaf)), picker(open(), "group").getListedPks());
    }

    /**
     * Clicks getlocation and checks that the child is the custom map form. It sends back a fixed
     * point with the given city and province and closes the map. The same parent view is returned
     * so calls can be chained.
     */
    private FormView locate(FormView v, String city, String province) {
        v.click("getlocation");
        FormView map = v.getChild();
        assertEquals("ocbase_custommap", map.getFormShowParameter().getFormId());
        CustomGeoMapPoint p = new CustomGeoMapPoint();
        p.setAddress("文三路1号");
        p.setTitle("西湖");
        p.setLatitude(new BigDecimal("30.27"));
        p.setLongitude(new BigDecimal("120.15"));
        p.setCity(city);
        p.setProvince(province);
        map.returnDataToParent(p);
        map.close();
        return v;
    }

    @Test // map point gives address, coordinates, enabled division of city, else province
    void getLocationFillsAddressAndArea() {
        // A disabled division with the city's name is saved first, so the lookup has to skip
        // enable "0" and land on hz.
        Seed.save("bd_admindivision", "name", "杭州市", "enable", "0");
        DynamicObject hz = Seed.save("bd_admindivision", "name", "杭州市");
        DynamicObject zj = Seed.save("bd_admindivision", "name", "浙江省");
        FormView v = locate(open(), "杭州市", "浙江省");
        // The address is the point's address followed directly by its title.
        assertEquals("文三路1号西湖", val(v, "address"));
        assertEquals(new BigDecimal("30.27"), val(v, "latitude"));
        assertEquals(new BigDecimal("120.15"), val(v, "longitude"));
        assertEquals(id(hz), val(v, "area_id"));
        // An empty city falls back to the province's division; when neither name matches, area is
        // cleared to 0.
        assertEquals(id(zj), val(locate(v, "", "浙江省"), "area_id"));
        assertEquals(0L, val(locate(v, "苏州市", "江苏省"), "area_id"));
    }

    @Test // submit saves head and extension fields into a new or the stored bill
    void submitSavesAndSubmits() {
        // Maps the mobile field mobremark to the bill field remark. A value typed on the page is
        // saved into remark and read back into mobremark when the bill is reopened.
        Seed.save("ocbase_mobextfield", "mobentity", FORM, "billentity", "ocdbd_channelreq", "mobfield", "mobremark", "billfield", "remark");
        FormView v = open();
        v.getModel().setValue("name", "新渠道");
        v.getModel().setValue("mobremark", "门头已装修");
        v.click("submit");
        assertEquals(1, Store.loadAll("ocdbd_channelreq").size());
        DynamicObject b = Store.loadAll("ocdbd_channelreq").get(0);
        assertEquals("新渠道", b.getString("name"));
        assertEquals("门头已装修", b.getString("remark"));
        assertEquals(id(user), b.getLong("creator"));
        assertEquals("B", b.getString("status"));
        assertTrue(v.getMessages().contains("success: 提交成功"));
        assertEquals(OperationStatus.VIEW, v.getStatus());
        FormView list = Seed.open(null, "ocsaa_channelreqlist"); // reopened from the list, mapped back
        // Clicking the first list row opens the stored bill as a child of the list.
        list.clickRow("billlistap", 0);
        assertEquals("门头已装修", val(list.getChild(), "mobremark"));
        list.getChild().click("submit");
        assertEquals("门头已装修", Store.load("ocdbd_channelreq", id(b)).getString("remark"));

        // A stored draft with creator 7 is updated in place on submit. There are then two bills in
        // total, and the creator stays 7 instead of becoming the current user.
        DynamicObject a = Seed.save("ocdbd_channelreq", "name", "旧", "status", "A", "creator", 7L);
        v = open("id", String.valueOf(id(a)));
        v.getModel().setValue("name", "改");
        v.click("submit");
        DynamicObject s = Store.load("ocdbd_channelreq", id(a));
        assertEquals(2, Store.loadAll("ocdbd_channelreq").size());
        assertEquals("改", s.getString("name"));
        assertEquals("B", s.getString("status"));
        assertEquals(7L, s.getLong("creator"));
    }

    @Test // a failed submit shows its error and stays editable
    void failedSubmitStaysEditable() {
        FormView v = open();
        // Forcing status "B" before submit makes the submit reject the bill as no longer a draft,
        // so the view stays in ADDNEW.
        v.getModel().setValue("status", "B");
        v.click("submit");
        assertEquals(Arrays.asList("error: 只有暂存状态的单据才能提交。"), v.getMessages());
        assertEquals(OperationStatus.ADDNEW, v.getStatus());
    }

    @Test // save, submit, audit, authsuccess; stops at the first failure
    void authSuccessChain() {
        System.setProperty("ocsaa.channelreqmobiletype", "B");
        FormView v = open();
        v.click("authsuccess");
        assertEquals("C", Store.loadAll("ocdbd_channelreq").get(0).getString("status"));
        assertEquals(Arrays.asList("success: 认证成功"), v.getMessages());
        assertEquals(OperationStatus.VIEW, v.getStatus());

        v = open();
        // With status "B" the submit step fails, but the save before it has already run. The bill
        // is stored with status "B" under the model's id and no audit follows.
        v.getModel().setValue("status", "B");
        v.click("authsuccess");
        assertEquals(Arrays.asList("error: 只有暂存状态的单据才能提交。"), v.getMessages());
        assertEquals("B", Store.load("ocdbd_channelreq", val(v, "id")).getString("status"));
        assertEquals(OperationStatus.ADDNEW, v.getStatus());
    }
}
