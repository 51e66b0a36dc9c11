/*
 * The task behind the data-upgrade schedule plan that DataUpgradeHelper creates. It loads every
 * bd_gl_dataupgrade row still in WAIT, oldest id first, creates the row's upgrade service from its
 * class name and runs it with the row's service name. The row then gets SUCCESS or FAIL and the
 * result message, and is saved before the next row runs. A class that cannot be created, or is no
 * AbstractUpgradeService, fails its own row only.
 */
package kd.fi.bd.business.service.dataupgrade;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;
import kd.fi.bd.business.service.dataupgrade.impl.AbstractUpgradeService;

public class DataUpgradeTask {

    private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);

    private static final String ENTITY = "bd_gl_dataupgrade";

    /**
     * Runs the pending upgrade services.
     *
     * @return service name to the result of its run, in the order they ran
     */
    public Map<String, UpgradeResult> execute() {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "servicename,classname,status,message",
                new QFilter("status", "=", DataUpgradeStatus.WAIT.getValue()).toArray());
        Arrays.sort(rows, Comparator.comparingLong(row -> row.getLong("id")));
        Map<String, UpgradeResult> results = new LinkedHashMap<>(rows.length);
        for (DynamicObject row : rows) {
            String serviceName = row.getString("servicename");
            UpgradeResult result = runService(serviceName, row.getString("classname"));
            row.set("status", result.isSuccess() ? DataUpgradeStatus.SUCCESS.getValue() : DataUpgradeStatus.FAIL.getValue());
            row.set("message", result.getMessage());
            SaveServiceHelper.save(new DynamicObject[] { row });
            LOG.info("DataUpgradeTask " + serviceName + " success=" + result.isSuccess());
            results.put(serviceName, result);
        }
        return results;
    }

    private UpgradeResult runService(String serviceName, String className) {
        Object service;
        try {
            service = Class.forName(className).newInstance();
        } catch (Exception | LinkageError e) {
            LOG.error("DataUpgradeTask cannot create " + className, e);
            return UpgradeResult.failed("cannot create upgrade service " + className + ": " + e);
        }
        if (!(service instanceof AbstractUpgradeService)) {
            return UpgradeResult.failed(className + " is not an upgrade service");
        }
        return ((AbstractUpgradeService) service).execute(serviceName);
    }
}
