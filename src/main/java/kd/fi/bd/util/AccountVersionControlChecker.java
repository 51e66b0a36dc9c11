/*
 * Checks between two versions (or mapped pairs) of an account. The currency scope of an account is
 * its acctcurrency: "nocurrency" (local currency only), "descurrency" (the currencies listed in
 * currencyentry) or "allcurrency"; the scopes nest in that order.
 */
package kd.fi.bd.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AccountVersionControlChecker {

    private static final String NO_CURRENCY = "nocurrency";
    private static final String DES_CURRENCY = "descurrency";
    private static final String ALL_CURRENCY = "allcurrency";

    private AccountVersionControlChecker() {
    }

    /**
     * True when the new account's currency scope does not cover the old one's, which is an error
     * for the caller: all currencies cover everything, any scope covers no currency, and a listed
     * scope covers another listed scope only when it holds every currency of it.
     */
    public static boolean accountCurrencyControlCheck(DynamicObject oldAccount, DynamicObject newAccount) {
        String oldScope = currencyScope(oldAccount);
        String newScope = currencyScope(newAccount);
        if (ALL_CURRENCY.equals(newScope) || NO_CURRENCY.equals(oldScope)) {
            return false;
        }
        if (DES_CURRENCY.equals(newScope) && DES_CURRENCY.equals(oldScope)) {
            return !currencyIds(newAccount).containsAll(currencyIds(oldAccount));
        }
        return true;
    }

    /** A blank scope counts as no currency. */
    private static String currencyScope(DynamicObject account) {
        String scope = account.getString("acctcurrency");
        return scope == null || scope.trim().isEmpty() ? NO_CURRENCY : scope;
    }

    private static Set<Long> currencyIds(DynamicObject account) {
        Set<Long> ids = new HashSet<>();
        if (!account.containsProperty("currencyentry")) {
            return ids;
        }
        DynamicObjectCollection entries = account.getDynamicObjectCollection("currencyentry");
        for (DynamicObject entry : entries) {
            ids.add(entry.getLong("currency_id"));
        }
        return ids;
    }
}
