/*
 * Answers account queries from the in-memory index of one account table version. Each query runs
 * inside REPO_SVC.executeWithRepo for the version chosen by getQueryVersion. It computes a bitmap
 * of matching row indexes from the template and then walks the set bits in ascending order. For
 * each index it applies the optional master-id filter first and the id filter second, and then
 * collects ids, master ids, id pairs or account numbers. A null filter lets every index through.
 */
package kd.fi.bd.business.service.account.imc.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.account.AccountQueryTemplate;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.imc.ICalculateBitMapService;
import kd.fi.bd.interfaces.service.account.imc.IMCComputingService;
import kd.fi.bd.interfaces.service.account.imc.IMCContext;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoService;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.service.common.BillParamService;
import kd.fi.bd.util.FibdApp;

import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.RoaringBitmap;

/**
 * 科目内存索引服务实现类
 */
public class IMCComputingServiceImpl implements IMCComputingService {

    private static final IMCVersionDAO VERSION_DAO = BDGLServiceFactory.getService(IMCVersionDAO.class);
    private static final ImcRepoService REPO_SVC = BDGLServiceFactory.getService(ImcRepoService.class);
    private static final ICalculateBitMapService BITMAP_SVC = BDGLServiceFactory.getService(ICalculateBitMapService.class);

    /**
     * Read once per instance when the instance is created, so a later change to the parameter only
     * affects new instances.
     */
    private final int limitCount = BillParamService.getAccountIdQueryMaxSize();

    @Override
    public Set<Long> queryAccountIds(AccountQueryTemplate template) throws MemoryCalException {
        IMCContext context = IMCContext.getOrCreate();
        Long accountTableId = template.getAccountTableId();
        Predicate<Long> accMIdFilterFunc = template.getAccMIdFilterFunc();
        Predicate<Long> accIdFilterFunc = template.getAccIdFilterFunc();

        return REPO_SVC.executeWithRepo(accountTableId, getQueryVersion(accountTableId), repo -> {
            RoaringBitmap bitmap = BITMAP_SVC.calculateBitMapByTemplate(repo, template);
            PeekableIntIterator intIterator = bitmap.getIntIterator();
            // Returned as a HashSet, so repeated ids collapse into one.
            List<Long> accountIdSet = new LimitSizeArrayList<>();
            int idx;
            while (intIterator.hasNext()) {
                idx = intIterator.next();
                if (accMIdFilterFunc != null && !accMIdFilterFunc.test(repo.getNthMId(idx))) {
                    continue;
                }
                Long id = repo.getNthId(idx);
                if (accIdFilterFunc != null && !accIdFilterFunc.test(id)) {
                    continue;
                }
                accountIdSet.add(id);
                // Records each index that passes both filters against its id in the context shared
                // by the thread.
                context.putIdxForDebug(idx, id);
            }
            return new HashSet<>(accountIdSet);
        });
    }

    @Override
    public Set<Long> queryAccountMIds(AccountQueryTemplate template) throws MemoryCalException {
        Long accountTableId = template.getAccountTableId();
        Predicate<Long> accMIdFilterFunc = template.getAccMIdFilterFunc();
        Predicate<Long> accIdFilterFunc = template.getAccIdFilterFunc();
        return REPO_SVC.executeWithRepo(accountTableId, getQueryVersion(accountTableId), repo -> {
            RoaringBitmap bitmap = BITMAP_SVC.calculateBitMapByTemplate(repo, template);
            PeekableIntIterator intIterator = bitmap.getIntIterator();
            Set<Long> accountMIdSet = new HashSet<>();
            int idx;
            while (intIterator.hasNext()) {
                idx = intIterator.next();
                Long mId = repo.getNthMId(idx);
                if (accMIdFilterFunc != null && !accMIdFilterFunc.test(mId)) {
                    continue;
                }
                if (accIdFilterFunc != null && !accIdFilterFunc.test(repo.getNthId(idx))) {
                    continue;
                }

                // The exception is thrown only when a new master id would take the set past
                // limitCount entries; a master id already present never throws.
                if (!accountMIdSet.contains(mId) && accountMIdSet.size() >= limitCount) {
                    // 超过查询上限时抛出异常
                    throw new KDBizException(ResManager.loadKDString("查询的科目超过%1$s条数据，请缩小查询范围。",
                            "LimitSizeArrayList_0", FibdApp.instance.commonModule(), limitCount));
                }
                accountMIdSet.add(mId);
            }
            return accountMIdSet;
        });
    }

    @Override
    public List<Tuple<Long, Long>> queryAccountIdsAndMIdList(AccountQueryTemplate template) throws MemoryCalException {
        Long accountTableId = template.getAccountTableId();
        Predicate<Long> accMIdFilterFunc = template.getAccMIdFilterFunc();
        Predicate<Long> accIdFilterFunc = template.getAccIdFilterFunc();
        return REPO_SVC.executeWithRepo(accountTableId, getQueryVersion(accountTableId), repo -> {
            RoaringBitmap bitmap = BITMAP_SVC.calculateBitMapByTemplate(repo, template);
            PeekableIntIterator intIterator = bitmap.getIntIterator();
            List<Tuple<Long, Long>> resList = new LimitSizeArrayList<>();
            int index;
            while (intIterator.hasNext()) {
                index = intIterator.next();
                Long nthMId = repo.getNthMId(index);
                if (accMIdFilterFunc != null && !accMIdFilterFunc.test(nthMId)) {
                    continue;
                }
                Long nthId = repo.getNthId(index);
                if (accIdFilterFunc != null && !accIdFilterFunc.test(nthId)) {
                    continue;
                }
                // Pairs are in the order (id, master id) and follow the ascending bitmap index
                // order.
                resList.add(new Tuple(nthId, nthMId));
            }
            return resList;
        });
    }

    @Override
    public Set<String> queryAccountNumbers(AccountQueryTemplate template) throws MemoryCalException {
        Long accountTableId = template.getAccountTableId();
        Predicate<Long> accMIdFilterFunc = template.getAccMIdFilterFunc();
        Predicate<Long> accIdFilterFunc = template.getAccIdFilterFunc();
        return REPO_SVC.executeWithRepo(accountTableId, getQueryVersion(accountTableId), repo -> {
            // Collects only the indexes that pass both filters, so number resolution works on the
            // narrowed set rather than on the raw template result.
            RoaringBitmap newBitMap = new RoaringBitmap();
            RoaringBitmap bitmap = BITMAP_SVC.calculateBitMapByTemplate(repo, template);
            PeekableIntIterator intIterator = bitmap.getIntIterator();
            // 按科目过滤条件筛选位图中的索引
            int index;
            while (intIterator.hasNext()) {
                index = intIterator.next();
                Long nthMId = repo.getNthMId(index);
                if (accMIdFilterFunc != null && !accMIdFilterFunc.test(nthMId)) {
                    continue;
                }
                Long nthId = repo.getNthId(index);
                if (accIdFilterFunc != null && !accIdFilterFunc.test(nthId)) {
                    continue;
                }
                newBitMap.add(index);
            }
            return BITMAP_SVC.calculateAccNumberByTemplate(repo, newBitMap);
        });
    }

    /**
     * A version id of 0 in the context means no version is pinned, so the latest version of the
     * table is used instead.
     */
    private long getQueryVersion(long accTableId) {
        IMCContext context = IMCContext.getOrCreate();
        long versionId = context.getVersionId();
        if (versionId == 0) {
            versionId = IMCComputingServiceImpl.VERSION_DAO.queryLastedVerId(accTableId);
        }
        return versionId;
    }
}
