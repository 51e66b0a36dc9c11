// Stand-in for the platform's account reference: target account -> source account pairs with their assist defaults, and target long numbers.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, Long> newToOld = new HashMap<>();
    private final Map<Long, Map<String, Object>> assgrps = new HashMap<>();
    private final Map<Long, String> accountLongNumberRef = new HashMap<>();

    public void addAccountRef(long newAccountId, long oldAccountId, Map<String, Object> assgrp) {
        newToOld.put(newAccountId, oldAccountId);
        assgrps.put(newAccountId, assgrp);
    }

    public Map<Long, Long> getAccountRef() {
        return newToOld;
    }

    public Map<Long, Map<String, Object>> getAssgrpRef() {
        return assgrps;
    }

    public Map<Long, String> getAccountLongNumberRef() {
        return accountLongNumberRef;
    }
}
