/*
 * Decides whether general-ledger business already exists for a set of account books, and lists the
 * per-book currency and exchange-rate-table field names from the local-currency configuration.
 * checkBizHappen loads each book's org and book type, then runs a fixed sequence of existence
 * queries and stops at the first hit, reporting which kind of business it found. The org/type
 * pairs are turned into OR-ed filters built in batches, so each later check covers many books in
 * one query. The currency helpers all read the same configuration list for gl_accountbook, so
 * their field order follows that list.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.enums.BizType;
import kd.fi.bd.service.common.BillParamService;

/**
 * 账簿工具类
 */
public class AccountBookUtil {

    public static boolean isHaveBiz(Collection<Long> bookIds) {
        // True when checkBizHappen finds any business, that is, reports anything but BizType.NONE.
        return BizType.NONE != checkBizHappen(bookIds);
    }


    /**
     * The order of checks decides which BizType is reported when several kinds of data exist.
     * First come the init-ended flags on the book, then temporary vouchers, then, for each filter
     * batch, balance init, cash-flow init, reciprocal init and balances.
     */
    public static BizType checkBizHappen(Collection<Long> bookIds) {
        if (CollectionUtils.isEmpty(bookIds)) {
            //如果账簿都没，肯定没业务
            return BizType.NONE;
        }
        // Maps each book id to (org, bookstype); it is filled while scanning so the later checks
        // know each book's org and type.
        Map<Long, Tuple<Long, Long>> bookInfoMap = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountBookUtil.class.getName(), "gl_accountbook",
                String.join(",", "id", "org", "bookstype", "isendinit", "isendinitcashflow"),
                new QFilter[]{new QFilter("id", "in", bookIds)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Tuple<Long, Long> orgAndBookTypeTup = new Tuple<>(row.getLong("org"), row.getLong("bookstype"));
                bookInfoMap.put(row.getLong("id"), orgAndBookTypeTup);
                //有账簿已结束余额初始化或现金流量初始化
                if (row.getBoolean("isendinit") || row.getBoolean("isendinitcashflow")) {
                    // Returning here leaves the map partly filled, which does no harm because
                    // nothing else reads it; try-with-resources still closes the data set.
                    return BizType.ISENDINIT;
                }
            }
        }
        // 检查这些账簿所属组织的临时凭证是否属于这些账簿
        if (checkTempVoucher(bookInfoMap)) {
            return BizType.VOCHER;
        }

        // One filter per batch of books; a hit for any book in a batch ends the loop with the
        // first matching check for that batch.
        List<QFilter> filterList = buildAllOrgAndTypeFilter(bookInfoMap.values());
        //循环处理
        for (QFilter qFilter : filterList) {
            //余额初始化
            if (checkBalanceInit(qFilter)) {
                return BizType.INIT_BALANCE;
            }
            //现金流量初始化
            if (checkCashFlowInit(qFilter)) {
                return BizType.INIT_CASHFLOW;
            }
            //往来初始化（往来+同步业务初始化）
            if (checkReciprocalInit(qFilter)) {
                return BizType.INIT_RECIPROCAL;
            }
            //有余额数据说明有过凭证
            if (checkAcctBalance(qFilter)) {
                return BizType.VOCHER;
            }
        }
        return BizType.NONE;
    }

    private static List<QFilter> buildAllOrgAndTypeFilter(Collection<Tuple<Long, Long>> orgAndBookTypeTuples) {
        List<QFilter> filterList = new ArrayList<>(orgAndBookTypeTuples.size());
        for (Tuple<Long, Long> orgAndBookTypeTuple : orgAndBookTypeTuples) {
            // Each book contributes org = its org AND booktype = its book type; books that share
            // both values add duplicate but equivalent terms.
            filterList.add(new QFilter("org", "=", orgAndBookTypeTuple.item1)
                    .and(new QFilter("booktype", "=", orgAndBookTypeTuple.item2)));
        }
        // The batch size comes from a parameter with default 200; with 450 books this gives three
        // OR-ed filters covering 200, 200 and 50 books.
        int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.accountbookutil.checkbiz.size", 200);
        return BatchProcessUtil.batchProcess(batchSize, filterList, filters -> {
            QFilter filter = null;
            for (QFilter qFilter : filters) {
                if (Objects.isNull(filter)) {
                    filter = qFilter;
                } else {
                    filter = filter.or(qFilter);
                }
            }
            return filter;
        });
    }

    private static boolean checkTempVoucher(Map<Long, Tuple<Long, Long>> bookInfoMap) {
        // Orgs are de-duplicated before querying and are processed 10000 per batch.
        Set<Long> orgIdSet = bookInfoMap.values().stream().map(tuple -> tuple.item1).collect(Collectors.toSet());
        return BatchProcessUtil.exist(10000, orgIdSet, batchData -> {
            List<Long> tempVoucherIdList = new ArrayList<>(8);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkTempVoucher.queryTempVoucher", "gl_tempvoucher_index",
                    "voucherid", new QFilter[]{new QFilter("org", "in", batchData)}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    tempVoucherIdList.add(row.getLong("voucherid"));
                }
            }

            // The temp-voucher index is keyed by org, so the vouchers found may belong to other
            // books of the same org; this query keeps only vouchers whose book is one of the
            // checked books.
            return QueryServiceHelper.exists("gl_voucher",
                    new QFilter[]{new QFilter("id", "in", tempVoucherIdList),
                            new QFilter("book", "in", bookInfoMap.keySet())});
        });
    }

    private static boolean checkAcctBalance(QFilter filter) {
        // The balance table depends on the account-query parameter: gl_acctbalance when it is
        // enabled, gl_balance otherwise.
        if (BillParamService.getEnableAcctQuery()) {
            return QueryServiceHelper.exists("gl_acctbalance", new QFilter[]{filter});
        } else {
            return QueryServiceHelper.exists("gl_balance", new QFilter[]{filter});
        }
    }

    private static boolean checkBalanceInit(QFilter filter) {
        // Rows marked deleted are excluded, so removed initial balances do not count.
        return QueryServiceHelper.exists("gl_initbalance", new QFilter[]{filter,
                new QFilter("isdeleted", "=", false)});
    }

    private static boolean checkCashFlowInit(QFilter filter) {
        // Rows flagged tabdelete are ignored in the same way.
        return QueryServiceHelper.exists("gl_initcashflow", new QFilter[]{filter,
                new QFilter("tabdelete", "=", false)});
    }

    private static boolean checkReciprocalInit(QFilter filter) {
        // Either table is enough; the second query runs only when the first finds nothing.
        return QueryServiceHelper.exists("gl_initacccurrent", new QFilter[]{filter})
                || QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{filter});
    }

    /**
     * 判断币别、汇率表,是否被修改
     *
     * @param accountBook 账簿
     * @return 是否修改
     */
    public static boolean isChangedMulLocalCurrencyFields(DynamicObject accountBook) {
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
        StringBuilder selectProperties = new StringBuilder();
        for (LocalCurrencyConfigVO configVO : configVOList) {
            // Each config appends ",currencyField,exRateField", so two configs give
            // ",c1,r1,c2,r2"; only these fields are loaded for the stored book.
            selectProperties.append(",").append(configVO.getCurrencyField()).append(",").append(configVO.getExRateField());
        }
        DynamicObject oldAccountBook = BusinessDataServiceHelper.loadSingleFromCache(accountBook.getLong("id"),
                "gl_accountbook", selectProperties.toString());
        // When no stored book has this id, for example a book that has not been saved yet, it
        // counts as unchanged.
        if (Objects.isNull(oldAccountBook)) {
            return false;
        }
        for (LocalCurrencyConfigVO configVO : configVOList) {
            String currencyField = configVO.getCurrencyField();
            String exRateField = configVO.getExRateField();
            // Compares the referenced ids, not the objects; a currency or rate-table reference
            // that differs from the stored one in any config returns true at once.
            if (accountBook.getLong(currencyField + "_id") != oldAccountBook.getLong(currencyField + "_id")
                    || accountBook.getLong(exRateField + "_id") != oldAccountBook.getLong(exRateField + "_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有币别、汇率表字段
     *
     * @return 所有币别、汇率表字段
     */
    public static List<String> getCurAndExRateTableFields() {
        return getMulCurFields(true, true);
    }

    /**
     * 获取所有币别字段
     *
     * @return 所有币别字段
     */
    public static List<String> getCurFields() {
        return getMulCurFields(true, false);
    }

    /**
     * 获取所有汇率表字段
     *
     * @return 所有汇率表字段
     */
    public static List<String> getExRateTableFields() {
        return getMulCurFields(false, true);
    }


    private static List<String> getMulCurFields(boolean getCurrency, boolean getExRateTable) {
        List<String> allMulCurFieldList = new ArrayList<>(8);
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
        // For each config the currency field comes before the rate-table field, so with both flags
        // the list runs c1, r1, c2, r2.
        for (LocalCurrencyConfigVO configVO : configVOList) {
            if (getCurrency) {
                allMulCurFieldList.add(configVO.getCurrencyField());
            }
            if (getExRateTable) {
                allMulCurFieldList.add(configVO.getExRateField());
            }
        }
        return allMulCurFieldList;
    }
}
