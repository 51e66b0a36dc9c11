// Stand-in for the platform's flex (assist) property: an assist item id bound to a flex field name.
package kd.bos.entity.flex;

public class FlexProperty {
    private final Long id;
    private final String flexField;

    public FlexProperty(Long id, String flexField) {
        this.id = id;
        this.flexField = flexField;
    }

    public Long getId() {
        return id;
    }
}
