/*
 * Where a version date falls against the periods of the period types in use: a period begins on
 * it for every type (ALL_YES), for none (ALL_NO), or for some types and not for others (BOTH),
 * which leaves the date mapped to more than one period.
 */
package kd.fi.bd.enums;

public enum PeriodStateEnum {
    ALL_YES, ALL_NO, BOTH
}
