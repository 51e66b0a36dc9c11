/*
 * An ArrayList that throws a KDBizException once its size goes past the configured maximum number
 * of account ids per query. Every add path calls the ArrayList method first and checks afterwards.
 * The offending elements are therefore already in the list when the exception is thrown.
 */
package kd.fi.bd.business.service.account.imc.impl;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.service.common.BillParamService;
import kd.fi.bd.util.FibdApp;

public class LimitSizeArrayList<T> extends ArrayList<T> {

    /**
     * Read once, when each list is constructed.
     */
    private final int limitCount = BillParamService.getAccountIdQueryMaxSize();

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        checkAndThrowOutOfLimitException();
    }

    void checkAndThrowOutOfLimitException() {
        // The check uses strictly greater: with a limit of 1000, the 1000th element passes and the
        // 1001st throws. An addAll of 5 items onto 998 throws after all 5 are added.
        if (this.size() > limitCount) {
            throw new KDBizException(ResManager.loadKDString(
                "查询的科目超过%1$s条数据，请缩小查询范围。", "LimitSizeArrayList_0", FibdApp.instance.commonModule(),
                limitCount));
        }
    }

    @Override
    public boolean add(T t) {
        boolean add = super.add(t);
        checkAndThrowOutOfLimitException();
        return add;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean b = super.addAll(c);
        checkAndThrowOutOfLimitException();
        return b;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean b = super.addAll(index, c);
        checkAndThrowOutOfLimitException();
        return b;
    }
}
