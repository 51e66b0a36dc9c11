/*
 * Switches for the automatic query optimizations: folding repeated voucher filters, and running
 * queries on sharded tables inside sharding hints made from their filters. Both are on unless the
 * parameter (or a thread's ConfigHint) turns them off.
 */
package kd.fi.bd.util.optimizor;

import kd.fi.bd.configuration.ConfigurationItem;
import kd.fi.bd.configuration.MutableConfigurationItem;

public class OptimizeControlPanel {

    public static final ConfigurationItem<Boolean> FILTER_AUTO_OPTIMIZE =
            new MutableConfigurationItem<>("fi.bd.optimize.filter.auto.enable", true);

    public static final ConfigurationItem<Boolean> XDB_AUTO_OPTIMIZE =
            new MutableConfigurationItem<>("fi.bd.optimize.xdb.auto.enable", true);

    private OptimizeControlPanel() {
    }

    public static boolean isFilterAutoOptimizeEnabled() {
        return FILTER_AUTO_OPTIMIZE.getBoolean();
    }

    public static boolean isXDBAutoOptimizeEnabled() {
        return XDB_AUTO_OPTIMIZE.getBoolean();
    }
}
