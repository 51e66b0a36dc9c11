/*
 * Wraps one payload for staged asynchronous processing and tracks its current stage code and
 * success flag. Producers report progress through onStageCompleted, and consumers block in
 * waitStageChange until the stage moves on. The stage_Code atomic doubles as the monitor for both
 * sides: writers update it and call notifyAll under the lock, and readers wait on it. An optional
 * notifier callback runs after each stage change, outside the lock. Request and operation contexts
 * are captured at construction so that whichever thread processes the block can read them.
 */
package kd.fi.bd.util.pipe.datablock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

/**
 * 异步处理数据流数据块
 *
 * @param <E> 数据内容的类型
 */
public class SimpleAsyncStreamDataBlock<E> implements IAsyncStreamDataBlock<E>, IAsyncDataBlockFuture {
    /**
     * 数据结点所属组的ID
     */
    protected Object groupId;
    /**
     * 本组的参数
     */
    protected Object groupParams;
    /**
     * 当前流的数据内容本身
     */
    protected E data;
    /**
     * 申请的新页数
     */
    protected int requiredNewPage;
    /**
     * 申请的刷新页数
     */
    protected int requiredFlush;
    /**
     * 是否尾块
     */
    protected boolean last;
    /**
     * 所处阶段的状态代码（CDCStageEnum 的值）
     */
    protected AtomicInteger stage_Code;
    /**
     * 所处阶段是否正常
     */
    protected AtomicBoolean stage_Status;

    /**
     * Called with the (stage, success) pair and this block after every onStageCompleted, and its
     * Boolean result is ignored. When it is null, no callback is made.
     */
    protected BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier;

    /**
     * Final and set once in the constructor, so every thread that reads the block sees the same
     * contexts.
     */
    private final RequestContext requestContext;
    private final OperationContext operationContext;

    /**
     * 构造函数
     *
     * @param data           数据内容本身
     * @param requiredNewPage 申请的新页数
     * @param requiredFlush   申请的刷新页数
     */
    public SimpleAsyncStreamDataBlock(Object groupId, E data, int requiredNewPage, int requiredFlush, boolean last, RequestContext requestContext, OperationContext operationContext) {
        this.groupId = groupId;
        this.data = data;
        this.requiredNewPage = requiredNewPage;
        this.requiredFlush = requiredFlush;
        this.last = last;
        // A new block starts in Waiting_Start with a status of true, so anyone who checks it
        // before the first onStageCompleted sees a normal, not-yet-started stage.
        this.stage_Status = new AtomicBoolean(true);
        this.stage_Code = new AtomicInteger(CDCStageEnum.Waiting_Start.getValue());

        this.requestContext = requestContext;
        this.operationContext = operationContext;
    }

    public SimpleAsyncStreamDataBlock(Object groupId, E data, int requiredNewPage, int requiredFlush, boolean last) {
        // Takes whatever request and operation contexts are current when the block is built, so
        // they travel with the block to the thread that consumes it.
        this(groupId, data, requiredNewPage, requiredFlush, last, RequestContext.get(), OperationContext.get());
    }

    public SimpleAsyncStreamDataBlock(Object groupId, E data, boolean last) {
        this(groupId, data, 0, 0, last);
    }

    public SimpleAsyncStreamDataBlock(Object groupId, E data) {
        this(groupId, data, 0, 0, false);
    }

    /**
     * Has no group, asks for zero new pages and zero flushes, and is not marked as the last block.
     */
    public SimpleAsyncStreamDataBlock(E data) {
        this(null, data, 0, 0, false);
    }

    @Override
    public String toString() {
        return "SimpleAsyncStreamDataBlock [data=" + data + ", requiredNewPage=" + requiredNewPage + ", requiredFlush=" + requiredFlush + ", last=" + last + "]";
    }

    @Override
    public void onStageCompleted(CDCStageEnum completedStageCode, boolean success) {
        // The status is written before the code, and both are written under the stage_Code
        // monitor, so a waiter woken by the code change reads the status that matches it.
        synchronized (stage_Code) {
            stage_Status.set(success);

            stage_Code.set(completedStageCode.getValue());
            try {
                // notifyAll is legal here only because the monitor is held, and it wakes every
                // thread blocked in waitStageChange.
                stage_Code.notifyAll();
            } catch (Exception ignored) {
            }
        }
        // Runs on the caller's thread after the waiters have already been released.
        if (stageChangeNotifier != null) {
            // 回调放到 synchronized 代码块之外，避免回调中再对此数据块的同步变量加锁而互相阻塞
            stageChangeNotifier.apply(new PairTuple<CDCStageEnum, Boolean>(completedStageCode, success), this);
        }
    }

    @Override
    public E getData() {
        return this.data;
    }

    /**
     * 等待阶段变化并返回当前阶段状态
     *
     * @param timeOut 超时时间（单位：毫秒）
     *                timeOut < 0   无限等待，直到阶段代码发生变化
     *                timeOut >= 0  按 Object.wait(timeOut) 的语义等待
     * @return 当前阶段及其是否正常
     */
    @Override
    public PairTuple<CDCStageEnum, Boolean> waitStageChange(long timeOut) {
        boolean infinityWait = timeOut < 0; //timeOut < 0 时，表示无限等待
        int curStageCode;
        boolean curStageStatus;
        synchronized (stage_Code) {
            curStageCode = stage_Code.get();
            curStageStatus = stage_Status.get();
            // Completed and Canceled end the wait at once, because no further change is expected
            // after them.
            if (curStageCode == CDCStageEnum.Completed.getValue() || curStageCode == CDCStageEnum.Canceled.getValue()) {
                return new PairTuple<CDCStageEnum, Boolean>(CDCStageEnum.getCDCStageEnum(curStageCode), curStageStatus);
            }
            try {
                //每次只wait 1秒钟后重新检查阶段编码，避免notify信号丢失时一直阻塞
                if (infinityWait) {
                    // Wakes at least once a second and exits only when the code differs from the
                    // value read on entry. For example, a block entered at Waiting_Start stays
                    // here until onStageCompleted sets some other stage. Reporting the same stage
                    // again does not end the wait.
                    do {
                        stage_Code.wait(1000L);
                    } while (stage_Code.get() == curStageCode);
                } else {
                    // Returns after the timeout, after any notify, or after a spurious wakeup,
                    // without checking whether the code changed. Under Object.wait semantics, a
                    // timeOut of 0 waits until notified.
                    stage_Code.wait(timeOut);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            // Re-reads both values after waking, including when an interrupt cut the wait short,
            // so the result reflects the latest stage.
            curStageCode = stage_Code.get();
            curStageStatus = stage_Status.get();
        }
        return new PairTuple<CDCStageEnum, Boolean>(CDCStageEnum.getCDCStageEnum(curStageCode), curStageStatus);
    }

    @Override
    public byte[] getDataBytes() {
        return null;
    }

    @Override
    public int requiredNewPage() {
        return this.requiredNewPage;
    }

    @Override
    public int requiredFlush() {
        return this.requiredFlush;
    }

    @Override
    public boolean isLast() {
        return this.last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> getStageChangeNotifier() {
        return stageChangeNotifier;
    }

    /**
     * Returns this so calls can be chained.
     */
    public SimpleAsyncStreamDataBlock setStageChangeNotifier(BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<E>, Boolean> stageChangeNotifier) {
        this.stageChangeNotifier = stageChangeNotifier;
        return this;
    }

    @Override
    public PairTuple<CDCStageEnum, Boolean> getStageStatus() {
        // Reads the code and status without the monitor, so the pair is not guaranteed to come
        // from the same onStageCompleted call.
        return new PairTuple<>(CDCStageEnum.getCDCStageEnum(stage_Code.get()), stage_Status.get());
    }

    @Override
    public Object getGroupId() {
        return groupId;
    }

    public SimpleAsyncStreamDataBlock<E> setGroupId(Object groupId) {
        this.groupId = groupId;
        return this;
    }

    @Override
    public Object getGroupParams() {
        return groupParams;
    }

    public SimpleAsyncStreamDataBlock<E> setGroupParams(Object groupParams) {
        this.groupParams = groupParams;
        return this;
    }

    @Override
    public RequestContext getRequestContext() {
        return requestContext;
    }

    @Override
    public OperationContext getOperationContext() {
        return operationContext;
    }
}
