/*
 * Reads the multi-local-currency configuration: the rows of entity bd_localcurrencyconfig
 * (entityid, currencyfield, exratefield, enable, seq). getCurrencyConfigByEntityId lists the
 * enabled rows of one entity in seq order.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {

    public static final String CONFIG_ENTITY = "bd_localcurrencyconfig";

    private LocalCurrencyConfigService() {
    }

    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entityId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>(4);
        QFilter[] filters = {new QFilter("entityid", "=", entityId), new QFilter("enable", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "currencyfield,exratefield,seq", filters, "seq")) {
            configs.add(new LocalCurrencyConfigVO(entityId, row.getString("currencyfield"), row.getString("exratefield")));
        }
        return configs;
    }

    /**
     * The enabled local currencies as the voucher (gl_voucher) configures them, in seq order.
     */
    public static List<LocalCurrencyConfigVO> queryEnableCurrencies() {
        return getCurrencyConfigByEntityId("gl_voucher");
    }
}
