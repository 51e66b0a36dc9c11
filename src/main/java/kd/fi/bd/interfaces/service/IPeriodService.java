/*
 * Declares PeriodVO lookups by id or date within an org, plus first-of-year and maximum period
 * lookups.
 */
package kd.fi.bd.interfaces.service;

import java.util.Date;

import kd.fi.bd.business.vo.PeriodVO;

public interface IPeriodService {

    PeriodVO loadSingle(Long periodId);

    PeriodVO findPeriodByDate(final Date date, Long orgId);

    /**
     * Same lookup as the two-argument form, with an extra containGl flag.
     */
    PeriodVO findPeriodByDate(final Date date, Long orgId, boolean containGl);

    PeriodVO findFirstPeriodByYear(Integer periodYear, Long orgId);

    PeriodVO findMaxPeriod(Long orgId);


}
