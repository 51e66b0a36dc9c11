/*
 * How a text filter (like, match) is searched in the full-text index: as a wildcard pattern.
 */
package kd.fi.bd.indexing.constant;

import kd.bos.fulltext.FTCompare;

public enum ESTextMatchModeEnum {
    Wildcard(FTCompare.WILDCARD);

    private final FTCompare value;

    ESTextMatchModeEnum(FTCompare value) {
        this.value = value;
    }

    public FTCompare getValue() {
        return value;
    }
}
