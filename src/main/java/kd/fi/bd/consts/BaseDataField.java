package kd.fi.bd.consts;

/**
 * Common base-data field names, inherited by the constant holders of base-data entities such as AccountTable.
 * No caller in the module reads one of them yet.
 */
public interface BaseDataField {
}
