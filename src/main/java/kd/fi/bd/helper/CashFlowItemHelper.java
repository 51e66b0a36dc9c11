/*
 * Static access to cash-flow items for helpers that have no service at hand: loads an item
 * version by id through the registered cash-flow item service.
 */
package kd.fi.bd.helper;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

public class CashFlowItemHelper {

    private CashFlowItemHelper() {
    }

    /**
     * The item version with this id, or null when there is none.
     */
    public static CashFlowItemVO loadSingle(long itemId) {
        return BDGLServiceFactory.getService(ICashFlowItemService.class).loadSingle(itemId);
    }
}
