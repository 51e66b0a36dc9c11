/*
 * Copies the common assist items configured on account tables onto every account book that uses
 * those tables. synData first maps each given account table to its books from t_bd_accountbooks.
 * It then builds one T_BD_ACCOUNTBOOKS_CAE row per book and assist item, each with a pre-allocated
 * entry id. Finally it deletes all existing rows of the affected books and inserts the new ones
 * inside a single new transaction, so a failed insert also undoes the delete.
 * queryMaintainedComAssistAccountBook is a separate lookup of books that already hold assist rows.
 */
package kd.fi.bd.business.service.comassist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.interfaces.service.comassist.IAccountTabComAsstSynService;
import kd.fi.bd.vo.CommonAssistVO;

/**
 * 功能描述: 账表辅助同步至账簿辅助实现类
 *
 */
public class AccountTabComAsstSynServiceImpl implements IAccountTabComAsstSynService {

    private static final Log LOG = LogFactory.getLog(AccountTabComAsstSynServiceImpl.class);
    private static final DBRoute FI = DBRoute.of("fi");

    @Override
    public void synData(Map<Long, Set<CommonAssistVO>> accountTabToComAsstMap) {
        Set<Long> maintainedComAsstTableIds = accountTabToComAsstMap.keySet();
        // 查询账表对应的账簿id集合
        Map<Long,Set<Long>> actTabToActBookMap = new HashMap<>(8);
        SqlBuilder actBookSqlBuilder = new SqlBuilder();
        actBookSqlBuilder.append("select fid,faccounttableid ", new Object[0])
                .append("from t_bd_accountbooks", new Object[0]);
        actBookSqlBuilder.appendIn("where faccounttableid ", maintainedComAsstTableIds.toArray());
        try (DataSet dataSet = DB.queryDataSet("getAccountBookByActTable", FI, actBookSqlBuilder)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                long accountTableId = row.getLong("faccounttableid");
                long accountBookId = row.getLong("fid");
                // A table can back several books, so each table collects a set of book ids; tables
                // with no book never enter the map and are skipped below.
                actTabToActBookMap.computeIfAbsent(accountTableId,k->new HashSet<>(8))
                        .add(accountBookId);
            }
        }

        // 组装账簿辅助
        List<Object[]> upgradeParams = new ArrayList<>(8);
        Set<Long> needInsertBookIds = new HashSet<>(8);

        for (Map.Entry<Long, Set<Long>> entry : actTabToActBookMap.entrySet()) {
            long accountTableId = entry.getKey();
            Set<CommonAssistVO> commonAssistVOS = accountTabToComAsstMap.get(accountTableId);
            if (commonAssistVOS == null) {
                continue;
            }

            Set<Long> accountBookIds = entry.getValue();
            // 申请分录id
            int rowCount = commonAssistVOS.size() * accountBookIds.size();
            long[] caeEntryIds = DBServiceHelper.genLongIds("T_BD_ACTBOOKS_CAE", rowCount);
            for (Long accountBookId : accountBookIds) {
                for (CommonAssistVO commonAssistVO : commonAssistVOS) {
                    if (commonAssistVO.getComAssistId() <= 0){
                        rowCount--;
                        continue;
                    }
                    // Ids are taken from the end of the array because rowCount counts down once
                    // per pair, whether the pair is skipped or not. With 3 books and 2 items, 6
                    // ids are generated; the first pair uses caeEntryIds[5] and the last uses
                    // caeEntryIds[0]. An item with an id of 0 or less leaves its slot unused.
                    upgradeParams.add(new Object[] {caeEntryIds[rowCount-1],accountBookId, commonAssistVO.getComAssistId(), commonAssistVO.getSeq(),
                            commonAssistVO.isBalanced(), commonAssistVO.isRequired(), commonAssistVO.isReciprocal()});
                    // Only books that received at least one valid row are cleared below; a book
                    // whose items all have ids of 0 or less keeps its existing rows.
                    needInsertBookIds.add(accountBookId);
                    rowCount--;
                }
            }
        }

        if (CollectionUtils.isEmpty(upgradeParams)) {
            // When there is nothing to write, nothing is deleted either.
            return;
        }

        SqlBuilder delSql = new SqlBuilder();
        delSql.append("delete from T_BD_ACCOUNTBOOKS_CAE where ");
        delSql.appendIn(" fid ", needInsertBookIds.toArray());

        String insertSql = "insert into T_BD_ACCOUNTBOOKS_CAE(fentryid,fid,fcomassistid,fseq,fisbalanced,fisrequired,fisreciprocal) values (?, ?, ?, ?, ?, ?, ?)";
        // requiresNew runs the delete and insert in their own transaction, independent of any
        // transaction the caller holds.
        try (TXHandle tx = TX.requiresNew("upgradeActTabComAsstToAccountBook")) {
            try {
                DB.execute(FI, delSql);
                DB.executeBatch(FI, insertSql, upgradeParams);
            } catch (Exception e) {
                // The transaction is marked for rollback before rethrowing, so the delete is never
                // committed without the insert.
                tx.markRollback();
                LOG.info("synchronize commonassist error " + e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * 查询账簿下已经维护的辅助项
     * @param accountBooks 账簿id集合
     * @return 账簿下面已经维护的辅助项的账簿id
     */
    protected Set<Long> queryMaintainedComAssistAccountBook(Set<Long> accountBooks) {
        // 维护了通用辅助项的账簿id
        Set<Long> maintainedComAsstAccBooks = new HashSet<>(8);
        // With no book ids the method returns an empty set without querying.
        if (CollectionUtils.isEmpty(accountBooks)) {
            return maintainedComAsstAccBooks;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from T_BD_ACCOUNTBOOKS_CAE where ");
        sqlBuilder.appendIn(" fid ", accountBooks.toArray());
        // Only rows with a positive assist id count as maintained; a book appears once in the
        // result however many rows it has.
        sqlBuilder.append(" and fcomassistid > 0;");
        try (DataSet dataSet = DB.queryDataSet("getAccountBookComAsst", FI, sqlBuilder)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                long accountBookId = row.getLong("fid");
                maintainedComAsstAccBooks.add(accountBookId);
            }
        }
        return maintainedComAsstAccBooks;
    }
}
