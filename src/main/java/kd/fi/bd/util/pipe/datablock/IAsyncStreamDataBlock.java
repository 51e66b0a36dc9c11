/*
 * One block of a data stream handed between the stages of an asynchronous pipeline: its payload
 * (and the payload's bytes when it has them), the group it belongs to, how many new pages and
 * flushes it asks for, whether it is the stream's last block, and the request and operation
 * contexts it was made in. A stage reports its end through onStageCompleted.
 */
package kd.fi.bd.util.pipe.datablock;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;

public interface IAsyncStreamDataBlock<E> {

    E getData();

    byte[] getDataBytes();

    int requiredNewPage();

    int requiredFlush();

    boolean isLast();

    Object getGroupId();

    Object getGroupParams();

    RequestContext getRequestContext();

    OperationContext getOperationContext();

    void onStageCompleted(CDCStageEnum completedStageCode, boolean success);
}
