// Stand-in for the platform's sharding field types.
package kd.bos.xdb.sharding.config;

public enum FieldType {
    LONG, INT, STRING, DATE
}
