/*
 * Static access to cash-flow items for helpers that have no service at hand: loads an item
 * version by id through the cash-flow item service.
 */
package kd.fi.bd.helper;

import kd.fi.bd.business.service.CashFlowItemServiceImpl;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

public class CashFlowItemHelper {

    private static final ICashFlowItemService SERVICE = new CashFlowItemServiceImpl();

    private CashFlowItemHelper() {
    }

    /**
     * The item version with this id, or null when there is none.
     */
    public static CashFlowItemVO loadSingle(long itemId) {
        return SERVICE.loadSingle(itemId);
    }
}
