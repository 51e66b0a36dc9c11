/*
 * A named configuration item: the key it is looked up by and typed getters that subclasses answer
 * (MutableConfigurationItem reads a thread hint, then the stored parameter, then its default).
 */
package kd.fi.bd.configuration;

public abstract class ConfigurationItem<T> {

    protected final String key;

    protected ConfigurationItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract int getInt();

    public abstract long getLong();

    public abstract String getString();

    public abstract boolean getBoolean();
}
