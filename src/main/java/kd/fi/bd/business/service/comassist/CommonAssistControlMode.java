/*
 * Names the two levels at which common assist accounting is controlled, each tied to a string
 * code.
 */
package kd.fi.bd.business.service.comassist;

import java.util.Arrays;

/**
 * 功能描述: 通用辅助核算控制模式
 *
 */
public enum CommonAssistControlMode {
    // 账表维度
    ACCOUNT_TABLE("0"),
    // 账簿维度
    ACCOUNT_BOOK("1");

    private final String value;

    CommonAssistControlMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the code case-insensitively, and any unknown code or null falls back to
     * ACCOUNT_BOOK; for example "0" gives ACCOUNT_TABLE and "2" gives ACCOUNT_BOOK.
     */
    public static CommonAssistControlMode get(String value) {
        return Arrays.stream(CommonAssistControlMode.values())
                .filter(x -> x.getValue().equalsIgnoreCase(value))
                .findFirst()
                .orElse(CommonAssistControlMode.ACCOUNT_BOOK);
    }
}
