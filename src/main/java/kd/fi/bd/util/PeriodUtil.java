/*
 * Reads one accounting period (bd_period) with the fields asked for, or its end date.
 */
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    private static final String ENTITY_PERIOD = "bd_period";

    private PeriodUtil() {
    }

    /**
     * The period's row with the given fields (comma separated), or null when the id is null or 0 or
     * no such period exists.
     */
    public static DynamicObject getPeriod(Long periodId, String fields) {
        if (periodId == null || periodId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY_PERIOD, fields, new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /**
     * The end date of the period, null when there is no such period.
     */
    public static Date getEndDate(Long periodId) {
        DynamicObject period = getPeriod(periodId, "enddate");
        return period == null ? null : period.getDate("enddate");
    }
}
