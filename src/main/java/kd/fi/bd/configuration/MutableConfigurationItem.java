/*
 * Every getter first calls ConfigHint.getOrCreate, which binds an empty hint to the thread if none
 * exists. Only when no override is found does it ask BillParamUtil, passing the default supplier's
 * value as the fallback.
 */
package kd.fi.bd.configuration;

import java.util.function.Supplier;

import kd.fi.bd.util.BillParamUtil;

/**
 * 有默认值的可以改变的配置项，优先取当前线程的配置提示值，其次取参数配置，最后取默认值。
 */
public class MutableConfigurationItem<T> extends ConfigurationItem<T> {
    private final Supplier<T> defaultValueSupplier;
    /**
     * Passed unchanged as the first argument of every BillParamUtil lookup.
     */
    final static String BD = "P9H6JC5EVP1";

    public MutableConfigurationItem(String key, T defaultValue) {
        super(key);
        this.defaultValueSupplier = () -> defaultValue;
    }

    /**
     * The supplier is invoked on every getter call that finds no hint, so the default can be
     * computed lazily.
     */
    public MutableConfigurationItem(String key, Supplier<T> defaultValueSupplier) {
        super(key);
        this.defaultValueSupplier = defaultValueSupplier;
    }

    @Override
    public int getInt() {
        Object result;
        if ((result = ConfigHint.getOrCreate().getConfig(key)) != null) {
            // Hints are cast, not converted: an Integer hint read through getLong, or a String "5"
            // read through getInt, throws ClassCastException.
            return (Integer) result;
        }

        return BillParamUtil.getIntegerValue(BD, key, ((Integer) defaultValueSupplier.get()).intValue());
    }

    @Override
    public long getLong() {
        Object result;
        if ((result = ConfigHint.getOrCreate().getConfig(key)) != null) {
            return (Long) result;
        }

        return BillParamUtil.getLongValue(BD, key, ((Long) defaultValueSupplier.get()).longValue());
    }

    @Override
    public String getString() {
        Object result;
        if ((result = ConfigHint.getOrCreate().getConfig(key)) != null) {
            return (String) result;
        }

        return BillParamUtil.getStringValue(BD, key, (String) defaultValueSupplier.get());
    }

    @Override
    public boolean getBoolean() {
        Object result;
        if ((result = ConfigHint.getOrCreate().getConfig(key)) != null) {
            return (Boolean) result;
        }

        return BillParamUtil.getBooleanValue(BD, key, ((Boolean) defaultValueSupplier.get()).booleanValue());
    }
}
