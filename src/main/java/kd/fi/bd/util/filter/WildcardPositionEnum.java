/*
 * Where wildcards stand around a search text: before and after it.
 */
package kd.fi.bd.util.filter;

public enum WildcardPositionEnum {
    Pre_Suffix
}
