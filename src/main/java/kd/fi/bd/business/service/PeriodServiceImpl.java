/*
 * Resolves bd_period records as PeriodVO objects through BaseDataCommonDAO: by id, by the period
 * of a type that covers a date, as the first period of a year, or as the highest-id period of a
 * type. Each query builds its filters with QFilterBuilder and relies on the sort order to pick one
 * row when several match.
 */
package kd.fi.bd.business.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 期间Service实现
 */
public class PeriodServiceImpl implements IPeriodService {

    /**
     * 根据期间ID加载单个期间基础资料对象
     * @param periodId 期间ID
     * @return 期间基础资料VO
     */
    @Override
    public PeriodVO loadSingle(Long periodId) {
        return BaseDataCommonDAO.loadSingle(periodId, PeriodVO.class);
    }

    /**
     * 根据指定日期和期间类别返回所属期间
     * @param date 指定日期
     * @param periodTypeId 期间类别ID
     * @return 期间基础资料VO
     */
    @Override
    public PeriodVO findPeriodByDate(Date date, Long periodTypeId) {
        // The two-argument form always includes adjustment periods.
        return findPeriodByDate(date, periodTypeId, true);
    }

    @Override
    public PeriodVO findPeriodByDate(Date date, Long periodTypeId, boolean includeAdjust) {
        // Moving the date to 23:59:59 of its day in the system zone lets a period whose begindate
        // falls later on that same day still satisfy begindate <= date; for example, 08:30 becomes
        // 23:59:59 before both bounds are compared.
        date = makeDateOnDayEnd(date);
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("periodtype", "=", periodTypeId)
                .add("begindate", "<=", date).add("enddate", ">=", date);
        if (!includeAdjust) {
            qFilterBuilder.add("isadjustperiod", "=", false);
        }
        // When several periods cover the date, "id desc" returns the one with the highest id.
        return BaseDataCommonDAO.loadSingle("bd_period", PeriodVO.class, qFilterBuilder.toArray(),"id desc");
    }

    @Override
    public PeriodVO findFirstPeriodByYear(Integer year, Long periodTypeId) {
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("periodyear", "=", year)
                .add("periodtype", "=", periodTypeId);
        // "id asc" returns the lowest-id period of that year and type.
        return BaseDataCommonDAO.loadSingle("bd_period", PeriodVO.class, qFilterBuilder.toArray(),"id asc");
    }

    private Date makeDateOnDayEnd(Date date){
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                .withHour(23)
                .withMinute(59)
                .withSecond(59).withNano(0);
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }


    @Override
    public PeriodVO findMaxPeriod(Long periodTypeId) {
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("periodtype", "=", periodTypeId);
        return BaseDataCommonDAO.loadSingle("bd_period", PeriodVO.class, qFilterBuilder.toArray(),"id desc");
    }

}
