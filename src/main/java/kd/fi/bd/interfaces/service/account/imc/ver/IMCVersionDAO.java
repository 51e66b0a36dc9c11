/*
 * Gives storage for version rows per accounting table: insert, look up the latest, by id or the
 * ready ones, and save. Status changes go through transferStatus, which lets a row move only along
 * RAW → PREPARING → READY → RETIRED, with the real compare-and-set left to updateStatus.
 */
package kd.fi.bd.interfaces.service.account.imc.ver;

import java.util.List;
import java.util.Optional;

public interface IMCVersionDAO {

    long insertNewVersion(long accTableId);


    /**
     * 查询最新版本
     */
    Optional<IMCVersion> queryLastedVer(long acctTableId);

    /**
     * Yields 0 when the table has no version yet.
     */
    default long queryLastedVerId(long acctTableId) {
        return queryLastedVer(acctTableId).map(IMCVersion::getVer).orElse(0L);
    }

    IMCVersion queryByID(long version);


    void saveVersion(IMCVersion imcVersion);

    List<IMCVersion> queryReadyVersions(long accTableId) ;

    /**
     * 数据状态的转移
     */
    default boolean transferStatus(long accTableId, long version, VerStatus toStatus) {
        // Each target status has one allowed source, so READY can only come from PREPARING. A
        // target of RAW has no source, and the method then returns true without calling
        // updateStatus.
        VerStatus fromStatus = null;
        switch (toStatus) {
            case PREPARING:
                fromStatus = VerStatus.RAW;
                break;
            case READY:
                fromStatus = VerStatus.PREPARING;
                break;
            case RETIRED:
                fromStatus = VerStatus.READY;
                break;
        }
        if (fromStatus != null) {
         return   updateStatus(accTableId, version, fromStatus, toStatus);
        }
        return true;
    }

    boolean updateStatus(long accTableId, long version, VerStatus fromStatus, VerStatus toStatus);

}
