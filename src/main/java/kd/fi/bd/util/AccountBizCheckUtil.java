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

    public enum BizType {
        NONE(0, null, null),
        VOUCHER(1, "凭证", "AccountBizCheckUtil_0"),
        BALANCE(1 << 1, "科目余额", "AccountBizCheckUtil_1"),
        RECIINIT(1 << 2, "往来初始化", "AccountBizCheckUtil_2"),
        RECISTATE(1 << 3, "往来结束初始化", "AccountBizCheckUtil_3"),
        BALANCE_INIT(1 << 4, "科目初始余额", "AccountBizCheckUtil_4"),
        BALANCE_LOG(1 << 5, "余额日志", "AccountBizCheckUtil_5");

        private final int value;
        private final String desc;
        private final String resKey;

        BizType(int value, String desc, String resKey) {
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
         * The kind a stored value stands for: NONE for 0, the exact kind for a single bit, and for
         * an ORed value the first kind (in declaration order) whose bit is set.
         */
        public static BizType getBizType(int value) {
            if (value == 0) {
                return NONE;
            }
            for (BizType type : values()) {
                if (type != NONE && (value & type.value) != 0) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown biz type value: " + value);
        }

        /**
         * Every kind whose bit is set in the value, in declaration order; empty for 0.
         */
        public static List<BizType> withTypes(int value) {
            List<BizType> types = new ArrayList<>(4);
            for (BizType type : values()) {
                if (type != NONE && (value & type.value) != 0) {
                    types.add(type);
                }
            }
            return types;
        }
    }
}
