// Stand-in for the platform's flex (assist) property: an assist item id bound to a flex field name.
package kd.bos.entity.flex;

public class FlexProperty {
    private Long id;
    private String flexField;
    private String name;
    private String valueType;
    private String valueSource;

    public FlexProperty() {
    }

    public FlexProperty(Long id, String flexField) {
        this.id = id;
        this.flexField = flexField;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }
}
