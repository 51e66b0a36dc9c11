// Stand-in for the platform's sharding value mapper base: keeps its configuration params; a subclass maps a field value to its routing value.
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;

public abstract class AbstractValueMapper {
    protected final Map<String, String> paramMap;

    public AbstractValueMapper(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public abstract Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value);
}
