// Stand-in for the platform's base-data service: base-data filters are built afresh on every call, so there is no filter cache to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {
    public void clearBaseDataFilterCache(String entityNumber, long orgId) {
        // nothing is cached
    }
}
