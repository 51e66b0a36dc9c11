/*
 * Kinds of accounting business that can already exist on an account: vouchers, balances,
 * reconciliation init data and state, initial balances and balance logs. Each kind is one bit, so
 * the batch check can OR the kinds found for one org and account into a single int value.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class AccountBizCheckUtil {

    private AccountBizCheckUtil() {
    }

    public static final class BizType {
        public static final BizType NONE = new BizType(0, null, null);
        public static final BizType VOUCHER = new BizType(1, "凭证", "AccountBizCheckUtil_0");
        public static final BizType BALANCE = new BizType(1 << 1, "科目余额", "AccountBizCheckUtil_1");
        public static final BizType RECIINIT = new BizType(1 << 2, "往来初始化", "AccountBizCheckUtil_2");
        public static final BizType RECISTATE = new BizType(1 << 3, "往来结束初始化", "AccountBizCheckUtil_3");
        public static final BizType BALANCE_INIT = new BizType(1 << 4, "科目初始余额", "AccountBizCheckUtil_4");
        public static final BizType BALANCE_LOG = new BizType(1 << 5, "余额日志", "AccountBizCheckUtil_5");
        private static final BizType[] KINDS = {VOUCHER, BALANCE, RECIINIT, RECISTATE, BALANCE_INIT, BALANCE_LOG};

        private final int value;
        private final String desc;
        private final String resKey;

        private BizType(int value, String desc, String resKey) {
            this.value = value;
            this.desc = desc;
            this.resKey = resKey;
        }

        public int getValue() {
            return value;
        }

        /**
         * Localised text of the kind; empty for NONE.
         */
        public String getDesc() {
            if (desc == null) {
                return "";
            }
            return ResManager.loadKDString(desc, resKey, FibdApp.instance.commonModule());
        }

        /**
         * The kind a stored value stands for: NONE for 0, the constant for a single bit, and for an
         * ORed value a BizType whose value keeps every kind set in it.
         */
        public static BizType getBizType(int value) {
            if (value == 0) {
                return NONE;
            }
            List<BizType> types = withTypes(value);
            if (types.isEmpty()) {
                throw new IllegalArgumentException("unknown biz type value: " + value);
            }
            return types.size() == 1 && types.get(0).value == value ? types.get(0) : new BizType(value, null, null);
        }

        /**
         * Every kind whose bit is set in the value, in declaration order; empty for 0.
         */
        public static List<BizType> withTypes(int value) {
            List<BizType> types = new ArrayList<>(4);
            for (BizType type : KINDS) {
                if ((value & type.value) != 0) {
                    types.add(type);
                }
            }
            return types;
        }
    }
}
