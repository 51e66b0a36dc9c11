/*
 * One local-currency configuration of an entity: the field that holds the currency and the field
 * that holds its exchange-rate table (for example basecurrency / exratetable on gl_accountbook).
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;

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

    public String getEntityId() {
        return entityId;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public String getExRateField() {
        return exRateField;
    }

    @Override
    public String toString() {
        return entityId + ":" + currencyField + "/" + exRateField;
    }
}
