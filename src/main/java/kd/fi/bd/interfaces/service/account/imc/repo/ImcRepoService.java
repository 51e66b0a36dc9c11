/*
 * Keeps repositories per account table, tells whether one with a given version is loaded, runs
 * reads against it, and closes it.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.util.function.Function;

public interface ImcRepoService {

    <T> T executeWithRepo(long accTableId, long initVer, Function<IMCRepo, T> repoConsumer);

    boolean existsRepo(long accTableId, long initVer);

    void loadImcRepo(long tableId, long initVer);

    void closeImcRepo(long accTableId) throws Exception;

}
