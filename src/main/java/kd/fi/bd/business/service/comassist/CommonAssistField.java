/*
 * Immutable, serializable description of one assist accounting field: its position, a field key
 * derived from that position, and the assist property it carries.
 */
package kd.fi.bd.business.service.comassist;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bd.business.vo.comassist.CommonAssistProperty;
import kd.fi.bd.vo.CommonAssist;

/**
 * 功能描述: 辅助核算字段
 *
 */
public class CommonAssistField implements Serializable {

    private static final long serialVersionUID = -4279263996291551802L;

    /**
     * 索引下标
     */
    private final int index;
    /**
     * 字段编码
     */
    private final String key;
    /**
     * 辅助核算属性
     */
    private final CommonAssistProperty property;

    public CommonAssistField(int index, CommonAssistProperty property) {
        // A null property is rejected at construction with NullPointerException.
        Objects.requireNonNull(property);
        this.index = index;
        // The key follows from the index, so index 3 always gives "comassist3", and two fields
        // with the same index share a key.
        this.key = CommonAssist.PREFIX_COMASSIST + index;
        this.property = property;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public CommonAssistProperty getProperty() {
        return property;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CommonAssistField that = (CommonAssistField) o;
        // All three members are compared, but because the key follows from the index, equality
        // comes down to index and property.
        return index == that.index && Objects.equals(key, that.key) && Objects.equals(property, that.property);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, key, property);
    }

    @Override
    public String toString() {
        return "CommonAssistField{" +
                "index=" + index +
                ", key='" + key + '\'' +
                ", property=" + property +
                '}';
    }
}
