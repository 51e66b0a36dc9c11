/*
 * Lists the lifecycle states of a version. Each state is stored as its ordinal string, and valOf
 * turns a stored string back into a constant through a lazily built index.
 */
package kd.fi.bd.interfaces.service.account.imc.ver;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

public enum VerStatus {

    /**
     * The declaration order fixes the stored values, so reordering these constants changes what
     * existing rows mean.
     */
    RAW,
    PREPARING,
    READY,
    RETIRED;


    public String val() {
        return this.ordinal() + "";
    }

    public static VerStatus valOf(String dbVal) {
        return getIdxMap().get(dbVal);
    }

    private static Map<String, VerStatus> idxMap;

    public static Map<String, VerStatus> getIdxMap() {
        if (idxMap == null) {
            // uniqueIndex builds an immutable map keyed by ordinal string. A key that is not found
            // makes valOf return null.
            idxMap = Maps.uniqueIndex(Arrays.asList(values()), i -> i.ordinal() + "");
        }
        return idxMap;
    }
}
