// Stand-in for the platform's full-text field data types: how filter values compare (text or number).
package kd.bos.fulltext;

public enum FTDataType {
    STRING, LONG
}
