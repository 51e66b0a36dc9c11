/*
 * Entity for the T_BD_COMMONASSIST table on the fibd route, carrying one accounting-dimension
 * property's number, name, value type, value source and assistant type. Unlike the book entities,
 * every mapping here also gives an explicit property name. Identity rests on the primary key
 * alone: equals and hashCode use only id, so two objects with the same id but different field
 * values are equal. isAssistantSource derives a flag from valueType and is marked with
 * java.beans.Transient.
 */
package kd.fi.bd.business.vo.comassist;

import java.beans.Transient;
import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 核算维度底表实体 -- 仅映射主表
 */
@DataEntityTypeAttribute(tableName = "T_BD_COMMONASSIST", dbRouteKey = "fibd")
public class CommonAssistProperty implements Serializable {

    private static final long serialVersionUID = 2891780926047996021L;
    /**
     * The valueType code that isAssistantSource treats as an assistant source.
     */
    private static final String ASSISTANT_TYPE = "2";

    private long id;
    private String number;
    private String name;
    private String valueType;
    private String valueSource;
    /**
     * A boxed Long, unlike the other IDs, so an absent assistant type is null rather than 0.
     */
    private Long assistantType;

    @SimplePropertyAttribute(alias = "FID", name = "id", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FNumber", name = "number", dbType = Types.VARCHAR)
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(alias = "FName", name = "name", dbType = Types.NVARCHAR)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(alias = "FValueType", name = "valueType", dbType = Types.VARCHAR)
    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @SimplePropertyAttribute(alias = "FValueSource", name = "valueSource", dbType = Types.VARCHAR)
    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    @SimplePropertyAttribute(alias = "FAssistantType", name = "assistantType", dbType = Types.BIGINT)
    public Long getAssistantType() {
        return assistantType;
    }

    public void setAssistantType(Long assistantType) {
        this.assistantType = assistantType;
    }

    @Transient
    public boolean isAssistantSource() {
        // Calling equals on the constant returns false instead of throwing when valueType is null.
        // A valueType of "2" gives true and any other value gives false.
        return ASSISTANT_TYPE.equals(this.valueType);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        CommonAssistProperty that = (CommonAssistProperty) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes id and returns Long's hash, which matches equals because equals
        // also compares only id.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // assistantType is printed inside quotes and shows as 'null' when it is unset.
        return "CommonAssistProperty{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name=" + name +
                ", valueType='" + valueType + '\'' +
                ", valueSource='" + valueSource + '\'' +
                ", assistantType='" + assistantType + '\'' +
                '}';
    }
}
