/*
 * Base of the upgrade services that DataUpgradeTask creates by class name from bd_gl_dataupgrade.
 * execute records the row's service name and runs doUpgrade; an exception that escapes doUpgrade
 * becomes an unsuccessful result carrying its message, so one failing service never stops the
 * task.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;

public abstract class AbstractUpgradeService {

    protected final Log LOG = LogFactory.getLog(getClass());

    private String serviceName;

    public UpgradeResult execute(String serviceName) {
        this.serviceName = serviceName;
        try {
            UpgradeResult result = doUpgrade();
            return result != null ? result : new UpgradeResult();
        } catch (Exception e) {
            LOG.error("upgrade service " + serviceName + " failed", e);
            return UpgradeResult.failed(String.valueOf(e.getMessage()));
        }
    }

    protected String getServiceName() {
        return serviceName;
    }

    protected abstract UpgradeResult doUpgrade();
}
