/*
 * Represents an ordered, read-only group of assist fields identified by a string id, with a lookup
 * from field key to field. equals and hashCode use only the id. Sorting goes by field count, then
 * by the property numbers of the fields position by position, and finally by id. Groups with the
 * same id therefore compare as equal, so the order agrees with equals. Helper getters derive size,
 * emptiness and a display caption from the field list.
 */
package kd.fi.bd.business.service.comassist;

import java.beans.Transient;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.util.FibdApp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.list.UnmodifiableList;
import org.apache.commons.collections4.map.UnmodifiableMap;

/**
 * 功能描述: 辅助核算组
 *
 */
public class CommonAssistGroup implements Serializable, Comparable<CommonAssistGroup> {

    private static final long serialVersionUID = -683294270157862983L;
    public static final String EMPTY_ID = "empty";

    /**
     * 组id
     */
    private final String id;
    /**
     * 辅助核算字段
     */
    private final UnmodifiableList<CommonAssistField> fields;
    /**
     * 辅助核算字段下标索引
     */
    private final Map<String, CommonAssistField> fieldIndex;

    public CommonAssistGroup(String id, List<CommonAssistField> fields) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(fields);
        this.id = id;
        this.fields = new UnmodifiableList<>(fields);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two fields with the
        // same index make construction fail.
        this.fieldIndex = UnmodifiableMap.unmodifiableMap(fields.stream()
                .collect(Collectors.toMap(CommonAssistField::getKey, x -> x))
        );
    }

    public String getId() {
        return id;
    }

    public List<CommonAssistField> getFields() {
        return fields;
    }

    public Map<String, CommonAssistField> getFieldIndex() {
        return fieldIndex;
    }

    // region 工具方法
    @Transient
    public int size() {
        return fields.size();
    }

    /**
     * These derived getters carry java.beans Transient so that bean introspection does not treat
     * them as stored properties.
     */
    @Transient
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(getFields());
    }

    @Transient
    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Transient
    public LocaleString getCaption() {
        if (isEmpty()) {
            // An empty group uses the localized resource CommonAssistGroup_0 as its caption.
            return new LocaleString(ResManager.loadKDString("空", "CommonAssistGroup_0", FibdApp.instance.commonModule()));
        } else {
            // Otherwise property names are joined in field order, so fields named A and B give
            // "A+B".
            return new LocaleString(getFields().stream().map(x -> x.getProperty().getName()).collect(Collectors.joining("+")));
        }
    }
    // end region

    // region 重写方法
    @Override
    public String toString() {
        return "CommonAssistGroup{" +
                "id='" + id + '\'' +
                ", fields=" + fields +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        CommonAssistGroup that = (CommonAssistGroup) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public int compareTo(CommonAssistGroup group) {
        if (group == null) {
            // A null argument sorts before this group.
            return 1;
        }
        int size = size();
        int compare = Integer.compare(size, group.size());
        if (compare == 0) {
            for (int i = 0; i < size; i++) {
                // Sizes are equal here, so index i is valid in both lists, and the first differing
                // property number decides; for example, numbers [01, 02] sort before [01, 03].
                compare = Objects.compare(getFields().get(i).getProperty().getNumber(), group.getFields().get(i).getProperty().getNumber(), String::compareTo);
                //如果有一个字段编码不同，直接返回排序结果
                if (compare != 0) {
                    break;
                }
            }
        }
        if (compare == 0) {
            // The id breaks ties, so two distinct groups with identical fields still get a stable
            // order.
            compare = Objects.compare(getId(), group.getId(), String::compareTo);
        }
        return compare;
    }
    // end region
}
