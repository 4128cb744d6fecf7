// Stand-in of the host platform (not the real one): the start; seeds a small data set and opens a form (args[0], default ocsaa_home).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the in-memory store with an org, a user whose entry row holds a department, a currency,
 * two channels linked to that user, an order, a channel authorization, a priced item and a banner,
 * makes the user current, then opens the form named by args[0] or ocsaa_home and prints the
 * result.
 */
public class Example {
    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "number", "1001", "name", "华东销售公司");
        DynamicObject dept = save("bos_org", "number", "1001.01", "name", "渠道销售部");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "张三");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext.get().setCurrUserId(user.getLong("id"));

        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "人民币", "priceprecision", 2, "amtprecision", 2);
        DynamicObject area = save("bd_admindivision", "name", "杭州市", "fullname", "浙江省_杭州市");
        DynamicObject ch1 = save("ocdbd_channel", "number", "QD001", "name", "西湖专卖店", "saleorg", org,
                "currency", cny, "area", area.getPkValue(), "address", "文三路1号");
        DynamicObject ch2 = save("ocdbd_channel", "number", "QD002", "name", "滨江分销商", "saleorg", org,
                "currency", cny, "area", area.getPkValue(), "address", "江南大道8号");
        save("ocdbd_userchannel", "user", user.getPkValue(), "channel", ch1, "isagency", true);
        save("ocdbd_userchannel", "user", user.getPkValue(), "channel", ch2, "isagency", false);
        save("ocbsoc_saleorder", "billno", "XSDD0001", "orderchannelid", ch1, "billstatus", "B", "orderdate", new Date(),
                "sumqty", new BigDecimal("12"), "sumtaxamount", new BigDecimal("1234.50"));
        save("ocdbd_channel_authorize", "saleorg", org, "salechannel", ch2, "orderchannel", ch1, "enable", "1");
        DynamicObject item = save("ocdbd_iteminfo", "number", "SP001", "name", "矿泉水");
        save("ocdbd_itemprice", "saleorg", org, "item", item, "currency", cny, "price", new BigDecimal("2.50"));
        save("ocsaa_banner", "name", "新品上市");

        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(args.length > 0 ? args[0] : "ocsaa_home");
        System.out.println(FormView.open(p));
    }

    /** Creates an object of the entity from name/value pairs and saves it. */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
