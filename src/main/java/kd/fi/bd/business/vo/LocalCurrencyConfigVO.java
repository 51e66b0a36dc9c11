/*
 * One local-currency configuration of an entity: the field that holds the currency and the field
 * that holds its exchange-rate table (for example basecurrency / exratetable on gl_accountbook).
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;

import kd.fi.bd.consts.MCT;

public class LocalCurrencyConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final String currencyField;
    private final String exRateField;

    public LocalCurrencyConfigVO(String entityId, String currencyField, String exRateField) {
        this.entityId = entityId;
        this.currencyField = currencyField;
        this.exRateField = exRateField;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public String getExRateField() {
        return exRateField;
    }

    /**
     * The field of this (gl_voucher) configuration that plays the given role: the exchange-rate
     * field for EX_RATE_TYPE.
     */
    public VoucherField getVoucherField(MCT type) {
        switch (type) {
            case EX_RATE_TYPE:
                return new VoucherField(exRateField);
            default:
                throw new IllegalArgumentException("unknown field role: " + type);
        }
    }

    public static class VoucherField implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String metaId;

        public VoucherField(String metaId) {
            this.metaId = metaId;
        }

        public String getMetaId() {
            return metaId;
        }
    }

    @Override
    public String toString() {
        return entityId + ":" + currencyField + "/" + exRateField;
    }
}
