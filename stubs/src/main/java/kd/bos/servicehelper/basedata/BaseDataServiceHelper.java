// Stand-in of the host platform (not the real one): exchange rates from bd_exrate.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    /** The rate of 1 src in target currency in the table, effective latest not after the date; null when none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        QFilter f = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId);
        if (date != null) {
            f.and("effectdate", "<=", date);
        }
        BigDecimal rate = null;
        Date latest = null;
        for (DynamicObject row : Store.query("bd_exrate", "excval,effectdate", f)) {
            Date d = row.getDate("effectdate");
            if (rate == null || d != null && (latest == null || d.after(latest))) {
                rate = row.getBigDecimal("excval");
                latest = d;
            }
        }
        return rate;
    }
}
