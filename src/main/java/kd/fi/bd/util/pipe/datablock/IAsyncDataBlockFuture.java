/*
 * The waiting side of a data block: the current stage with its success flag, and a wait until the
 * stage changes (timeOut in milliseconds, negative for no limit).
 */
package kd.fi.bd.util.pipe.datablock;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

public interface IAsyncDataBlockFuture {

    PairTuple<CDCStageEnum, Boolean> waitStageChange(long timeOut);

    PairTuple<CDCStageEnum, Boolean> getStageStatus();
}
