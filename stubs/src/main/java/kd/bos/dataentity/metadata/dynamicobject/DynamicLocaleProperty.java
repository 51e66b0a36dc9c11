// Stand-in for the platform's multi-language property: a property whose value is a LocaleString / OrmLocaleValue.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name) {
        super(name);
    }
}
