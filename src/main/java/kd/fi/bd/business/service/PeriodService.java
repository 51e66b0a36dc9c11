/*
 * Static helpers for period base data. loadSingle delegates to the IPeriodService obtained from
 * BDGLServiceFactory. getEndDate and getBeginDate each read a single date field of the bd_period
 * record with the given id, using the cached loader.
 */
package kd.fi.bd.business.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.IPeriodService;

/**
 * 期间基础数据 Service
 */
public class PeriodService {

    /**
     * 根据期间ID加载单个期间基础资料对象
     * @param periodId 期间ID
     * @return 期间基础资料VO
     */
    @Deprecated
    public static PeriodVO loadSingle(Long periodId) {
        return BDGLServiceFactory.getService(IPeriodService.class).loadSingle(periodId);
    }

    public static Date getEndDate(long period) {
        // Only the enddate field is loaded, so this object cannot supply other period fields.
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter("id", "=", period).toArray());
        return periodDO.getDate("enddate");
    }

    public static Date getBeginDate(long period) {
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "begindate", new QFilter("id", "=", period).toArray());
        return periodDO.getDate("begindate");
    }
}
