/*
 * Checks between two versions (or mapped pairs) of an account. The currency scope of an account is
 * its acctcurrency: "nocurrency" (local currency only), "descurrency" (the currencies listed in
 * currencyentry) or "allcurrency"; the scopes nest in that order.
 */
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AccountVersionControlChecker {

    private static final String NO_CURRENCY = "nocurrency";
    private static final String DES_CURRENCY = "descurrency";
    private static final String ALL_CURRENCY = "allcurrency";

    /** Header fields whose change makes a new account version: text fields (a reference by its id) and flags. */
    private static final String[] VERSION_TEXT_PROPS = {"number", "name", "accounttype", "pltype", "dc", "accrualdirection",
        "acctcurrency", "measureunitgroup"};
    private static final String[] VERSION_FLAG_PROPS = {"isjournal", "ischangecurrency", "acnotice", "isallowca", "iscash",
        "isbank", "iscashequivalent", "ismanual", "isqty"};

    private AccountVersionControlChecker() {
    }

    /** The account's version header fields (entries left out), comparable between a staging record and an account view. */
    public static Map<String, Object> getWithoutEntryAccountProp(DynamicObject account) {
        Map<String, Object> props = new HashMap<>();
        for (String prop : VERSION_TEXT_PROPS) {
            String value = account.getString(prop);
            props.put(prop, value == null ? "" : value);
        }
        for (String prop : VERSION_FLAG_PROPS) {
            props.put(prop, account.getBoolean(prop));
        }
        props.put("orgcontrollevel", account.getInt("orgcontrollevel"));
        return props;
    }

    /** True when both accounts hold the same assist rows (item with its flags) and the same currencies. */
    public static boolean compareAccountEntryIsEqual(DynamicObject account, DynamicObject other) {
        return assistRows(account).equals(assistRows(other)) && currencyIds(account).equals(currencyIds(other));
    }

    private static Map<Long, String> assistRows(DynamicObject account) {
        Map<Long, String> rows = new HashMap<>();
        if (!account.containsProperty("checkitementry")) {
            return rows;
        }
        for (DynamicObject entry : account.getDynamicObjectCollection("checkitementry")) {
            long itemId = entry.getLong("asstactitem_id");
            if (itemId != 0L) {
                rows.put(itemId, entry.getBoolean("enaccheck") + "," + entry.getBoolean("isrequire") + "," + entry.getBoolean("isdetail"));
            }
        }
        return rows;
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
