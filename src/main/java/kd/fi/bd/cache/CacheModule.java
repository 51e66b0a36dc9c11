/*
 * The regions of the module's distributed cache; each region keeps its keys apart from the others.
 */
package kd.fi.bd.cache;

public enum CacheModule {
    /**
     * Progress of assist adding and account migration runs, keyed by page id.
     */
    addingassit,
    /**
     * Flags of the base-data descriptions and flex fields, and of registered data upgrades.
     */
    BD_DESCFLEXES
}
