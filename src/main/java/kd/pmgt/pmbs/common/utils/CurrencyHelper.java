/*
 * Looks up an organisation's exchange rate table and the rate between two currencies in that
 * table. getExRateTable supplies the table whose id getExChangeRate filters on, and the rate
 * itself is picked in memory from all matching records.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别与汇率：组织（bos_org）的汇率表 exratetable；汇率（bd_exrate）按汇率表、原币 orgcur、目标币 cur、生效日期 effdate 记直接汇率 excval
 */
public final class CurrencyHelper {

    private CurrencyHelper() {
    }

    public static DynamicObject getExRateTable(long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org").getDynamicObject("exratetable");
    }

    /**
     * 汇率表中原币到目标币、在该日期已生效的最新汇率
     */
    public static BigDecimal getExChangeRate(long sourceCurrencyId, long targetCurrencyId, long exRateTableId, Date date) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("exratetable", "=", exRateTableId));
        filters.add(new QFilter("orgcur", "=", sourceCurrencyId));
        filters.add(new QFilter("cur", "=", targetCurrencyId));
        // Without a date every rate for the pair in the table is a candidate, so the latest
        // effective date overall wins.
        if (date != null) {
            filters.add(new QFilter("effdate", "<=", date));
        }
        DynamicObject latest = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "excval,effdate", filters.toArray(new QFilter[0]))) {
            // Keeps the record with the latest effdate; when dates are equal, the one loaded first
            // stays.
            if (latest == null || rate.getDate("effdate").after(latest.getDate("effdate"))) {
                latest = rate;
            }
        }
        // No matching rate is an error rather than a default of one, so callers get a business
        // exception naming both currency ids.
        if (latest == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表中没有币别%1$s到币别%2$s的汇率。",
                    "CurrencyHelper_0", "pmgt-pmbs-common", new Object[0]), sourceCurrencyId, targetCurrencyId));
        }
        return latest.getBigDecimal("excval");
    }
}
