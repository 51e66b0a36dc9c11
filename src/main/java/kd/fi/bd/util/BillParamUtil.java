/*
 * Reads the module's tunable parameters, each named by an app id and a key, falling back to the
 * caller's default. A value set in the bill parameter table (t_fa_billparam, one row per key,
 * which upgrades also write) wins; otherwise the app parameter of that name on the given app, read
 * through the platform's parameter service, is used. Values are converted from their text form.
 */
package kd.fi.bd.util;

import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BillParamUtil {

    private static final Log LOG = LogFactory.getLog(BillParamUtil.class);

    private static final DBRoute ROUTE_FI = DBRoute.of("fi");

    private static final String BILL_PARAM_SQL = "select fvalue from t_fa_billparam where fparam = ?";

    /**
     * The app of the base-data module, whose parameters hold the module-wide switches.
     */
    private static final String APP_BD = "P9H6JC5EVP1";

    /**
     * The switch that turns on cross-tenant (multi-tenant) working.
     */
    private static final String KEY_OPEN_MUL_TENANT = "fi.bd.ctsy.openmultenant";

    /**
     * App parameters of the whole app, not of one organization.
     */
    private static final String VIEW_TYPE = "10";

    private BillParamUtil() {
    }

    public static boolean isOpenMulTenant() {
        return getBooleanValue(APP_BD, KEY_OPEN_MUL_TENANT, false);
    }

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        Object value = getValue(appId, key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        if ("1".equals(text)) {
            return true;
        }
        if ("0".equals(text)) {
            return false;
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text);
        }
        LOG.warn("BillParamUtil: parameter {} of {} is not a boolean: {}", key, appId, text);
        return defaultValue;
    }

    public static int getIntegerValue(String appId, String key, int defaultValue) {
        Object value = getValue(appId, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            LOG.warn("BillParamUtil: parameter {} of {} is not an integer: {}", key, appId, value);
            return defaultValue;
        }
    }

    public static long getLongValue(String appId, String key, long defaultValue) {
        Object value = getValue(appId, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            LOG.warn("BillParamUtil: parameter {} of {} is not a long: {}", key, appId, value);
            return defaultValue;
        }
    }

    public static String getStringValue(String appId, String key, String defaultValue) {
        Object value = getValue(appId, key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * The raw value: the bill parameter row of the key, else the app parameter; null when neither
     * is set (an empty text counts as not set).
     */
    private static Object getValue(String appId, String key) {
        String billParam = DB.query(ROUTE_FI, BILL_PARAM_SQL, new Object[]{key}, rs -> rs.next() ? rs.getString(1) : null);
        if (billParam != null && !billParam.trim().isEmpty()) {
            return billParam;
        }
        Object appParam = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, VIEW_TYPE, 0L, 0L), key);
        if (appParam == null || Objects.toString(appParam).trim().isEmpty()) {
            return null;
        }
        return appParam;
    }
}
