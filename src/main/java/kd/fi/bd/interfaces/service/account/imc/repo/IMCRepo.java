/*
 * Groups bitmap lookups and id/mid index access behind one versioned, closable handle, and lets
 * callers run a read while it stays open.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.util.function.Function;

import org.roaringbitmap.RoaringBitmap;

public interface IMCRepo extends BitMapRepo, IndexFileRepo {

    long getVersion();

    RoaringBitmap getLeafBitMap();

    Long getNthId(int index);

    Long getNthMId(int index);

    <T> T readWithRepo(Function<IMCRepo, T> repoConsumer);

    void close() throws Exception;
}
