/*
 * Roles a field plays for one local currency of the multi-local-currency configuration; each
 * role names which field of the configured voucher fields is meant.
 */
package kd.fi.bd.consts;

public enum MCT {
    /**
     * The exchange-rate field of the currency.
     */
    EX_RATE_TYPE
}
