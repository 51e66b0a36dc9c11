// Stand-in for the platform's entity property: name, storage alias, owner, and value access on an object.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    String getDisplayName();

    IDataEntityType getParent();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
