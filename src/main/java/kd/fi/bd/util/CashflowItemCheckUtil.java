/*
 * Answers whether cash flow items are already used by business data. Each getExist* method runs
 * one grouped SQL query on the fi route. The queried table is initial cash flow, the temporary
 * voucher cash flow index, cash flow or cash flow log, and some methods also narrow by
 * organization. Each returns the item ids found. existsBizOnOrg resolves the item versions behind
 * a master id and calls existOnLaterPeriods, which passes the item and the later period ids to the
 * shared static checkers list. Any checker that reports data makes the answer true.
 */
package kd.fi.bd.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cfversion.bizchecker.CashflowBalChecker;
import kd.fi.bd.cfversion.bizchecker.CashflowLogChecker;
import kd.fi.bd.cfversion.bizchecker.ExistBizChecker;
import kd.fi.bd.cfversion.bizchecker.InitCashflowChecker;
import kd.fi.bd.cfversion.bizchecker.ManualtallybillChecker;
import kd.fi.bd.cfversion.bizchecker.TempVoucherChecker;
import kd.fi.bd.helper.CashFlowItemHelper;

/**
 * 现金流量项目辅助功能
 */
public class CashflowItemCheckUtil {

  /**
   * 查询已有现金流量初始化数据的现金流量项目
   */
  public static List<Long> getExistInitCashflow(List<Long> cfItemIds) {
    // An empty id list returns a new mutable empty list without touching the database; the same
    // short-circuit appears in every getExist method.
    if (cfItemIds.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcfitemid from t_gl_initcashflow where ");
    sqlBuilder.appendIn("fcfitemid ", new ArrayList(cfItemIds));
    // Group by makes each item id appear once even when many rows reference it.
    sqlBuilder.append("group by fcfitemid");
    // The query runs inside PerformanceMonitor.watch with the builder passed along; the handler
    // reads column 1 of each row as a long.
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  /**
   * Returns the ids among cfItemIds that occur in the temporary voucher cash flow index, one entry
   * per id.
   */
  public static List<Long> getExistSaveVoucher(List<Long> cfItemIds) {
    if (cfItemIds.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcashflowitemid from t_gl_tempvoucher_cf_index where ");
    sqlBuilder.appendIn("fcashflowitemid ", new ArrayList(cfItemIds));
    sqlBuilder.append("group by fcashflowitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  /**
   * Same pattern against t_gl_cashflow; although the parameter is named for master ids, its values
   * are matched against fcfitemid.
   */
  public static List<Long> getExistCashflow(List<Long> cfItemMasteridIds) {
    if (cfItemMasteridIds.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcfitemid from t_gl_cashflow where ");
    sqlBuilder.appendIn("fcfitemid ", new ArrayList(cfItemMasteridIds));
    sqlBuilder.append("group by fcfitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  public static List<Long> getExistCashflowLog(List<Long> cfItemIds) {
    if (cfItemIds.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcfitemid from t_gl_cashflow_log where ");
    // Only log rows whose fcalculated is '0' count; the next fragment starts with and, so these
    // two appends must stay in this order.
    sqlBuilder.append("fcalculated = '0' ");
    sqlBuilder.appendIn("and fcfitemid ", new ArrayList(cfItemIds));
    sqlBuilder.append("group by fcfitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  /**
   * 按组织分批查询已有现金流量初始化数据的现金流量项目
   */
  public static List<Long> getExistInitCashflowByOrg(List<Long> cfItemIds, List<Long> booktype, List<Long> orgs) {
    // Either an empty item list or an empty org list short-circuits to an empty list.
    if (cfItemIds.size() == 0 || orgs.size() == 0) {
      return new ArrayList<>(1);
    }
    // Organizations are split into batches by BatchProcessUtil; each batch runs its own query with
    // that batch's org ids in one IN clause and all item ids in another, and yields one list.
    List<List<Long>> result = BatchProcessUtil.batchProcess(orgs, splitOrg -> {
      SqlBuilder sqlBuilder = new SqlBuilder();
      sqlBuilder.append("select fcfitemid from t_gl_initcashflow where ");
      sqlBuilder.appendIn("forgid ", new ArrayList(splitOrg));
      sqlBuilder.appendIn(" and fcfitemid ", new ArrayList(cfItemIds));
      sqlBuilder.append("group by fcfitemid");
      return DB.query(DBRoute.of("fi"), sqlBuilder,
          new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
              List<Long> existIds = new ArrayList<>(16);
              while (rs.next()) {
                existIds.add(rs.getLong(1));
              }
              return existIds;
            }
          });
    });
    // The per-batch lists are concatenated, and group by removes duplicates only within one batch,
    // so item 7 found in batches {1,2} and {3} gives [7, 7].
    List<Long> existIds = new ArrayList<>();
    for (List<Long> list : result) {
      existIds.addAll(list);
    }
    return existIds;
  }

  /**
   * Unlike the init cash flow variant, all orgs go into a single IN clause without batching, and
   * the query is timed through PerformanceMonitor.
   */
  public static List<Long> getExistSaveVoucherByOrg(List<Long> cfItemIds, List<Long> orgs) {
    if (cfItemIds.size() == 0 || orgs.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcashflowitemid from t_gl_tempvoucher_cf_index where ");
    sqlBuilder.appendIn("forgid ", new ArrayList(orgs));
    sqlBuilder.appendIn(" and fcashflowitemid ", new ArrayList(cfItemIds));
    sqlBuilder.append(" group by fcashflowitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  /**
   * Matches fcfitemid in t_gl_cashflow against the given ids, limited to the given orgs, one entry
   * per id.
   */
  public static List<Long> getExistCashflowByOrg(List<Long> cfItemMasteridIds, List<Long> orgs) {
    if (cfItemMasteridIds.size() == 0 || orgs.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcfitemid from t_gl_cashflow where ");
    sqlBuilder.appendIn("forgid ", new ArrayList(orgs));
    sqlBuilder.appendIn("and fcfitemid ", new ArrayList(cfItemMasteridIds));
    sqlBuilder.append("group by fcfitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  public static List<Long> getExistCashflowLogByOrg(List<Long> cfItemIds, List<Long> orgs) {
    if (cfItemIds.size() == 0 || orgs.size() == 0) {
      return new ArrayList<>(1);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fcfitemid from t_gl_cashflow_log where ");
    sqlBuilder.appendIn("forgid ", new ArrayList(orgs));
    // Fragment order matters: the forgid IN comes first with no leading and, then the fcalculated
    // filter, then the item IN, each later fragment starting with and.
    sqlBuilder.append("and fcalculated = '0' ");
    sqlBuilder.appendIn("and fcfitemid ", new ArrayList(cfItemIds));
    sqlBuilder.append("group by fcfitemid");
    return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder,
        new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> existIds = new ArrayList<>(16);
            while (rs.next()) {
              existIds.add(rs.getLong(1));
            }
            return existIds;
          }
        }), 10, sqlBuilder);
  }

  /**
   * Reads the id of every bd_accountbookstype record, using an empty filter array and no ordering;
   * try-with-resources closes the DataSet even if reading a row fails.
   */
  public static List<Long> getBookTypes() {
    List<Long> bookTypes = new ArrayList<>(1);
    try (DataSet ds = QueryServiceHelper.queryDataSet("CashflowItemCheckUtil",
        "bd_accountbookstype", "id", new QFilter[]{}, "")) {
      for (Row row : ds) {
        bookTypes.add(row.getLong("id"));
      }
    }
    return bookTypes;
  }

  /**
   * Shared static checkers consulted by both existOnLaterPeriods overloads; anyMatch stops at the
   * first checker that reports data, so the list order decides which checks run first.
   */
  private static List<ExistBizChecker> checkers = new ArrayList<>(4);
  static {
    checkers.add(new CashflowBalChecker());
    checkers.add(new InitCashflowChecker());
    checkers.add(new CashflowLogChecker());
    checkers.add(new TempVoucherChecker());
    checkers.add(new ManualtallybillChecker());
  }

  /**
   * 判断现金流量项目在指定组织下、指定日期之后是否存在业务数据，结果按线程缓存
   * @return true-存在后续业务单据；false-不存在后续业务单据
   */
  public static boolean existsBizOnOrg(long masterId, long specificOrg, Date startDate) {
    // The key joins master id, org and the Date's text, e.g. 100-200-followed by the date string;
    // a null date becomes the text null, so dateless calls share one entry per master and org.
    String key = String.join("-", String.valueOf(masterId), String.valueOf(specificOrg),
        String.valueOf(startDate));
    // ThreadCache keeps the computed boolean for the current thread, so a repeated check with the
    // same key does not repeat the queries.
    return (boolean)ThreadCache.get(key, () -> {
      DynamicObject cfitem = QueryServiceHelper.queryOne("gl_cashflowitem", "ctrlstrategy",
          new QFilter("id", "=", masterId).toArray());
      boolean isExistBiz = false;
      // If the item's control strategy is in CTRL_SHARE_STRATEGY, every version with this master
      // id is checked with an empty org list, so specificOrg only shapes the cache key.
      if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(cfitem.getString("ctrlstrategy"))) {
        Set<Long> cfitemIdSet = QueryServiceHelper
            .query("gl_cashflowitem", "id", new QFilter("masterid", "=", masterId).toArray())
            .stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Stops at the first version that has later business data.
        for (long cfitemId : cfitemIdSet) {
          if (existOnLaterPeriods(cfitemId, Collections.emptyList(), startDate)) {
            isExistBiz = true;
            break;
          }
        }
      } else {
        // Otherwise each item version is checked only against the use organizations that
        // item2UserOrgRelation maps it to for this master and org.
        Map<Long, Set<Long>> cfrelations = CashflowItemVersionUtil.item2UserOrgRelation(masterId, specificOrg);
        for (Map.Entry<Long, Set<Long>> cfIdUseOrgsEntry : cfrelations.entrySet()) {
          long cfItemId = cfIdUseOrgsEntry.getKey();
          if (existOnLaterPeriods(cfItemId, new ArrayList<>(cfIdUseOrgsEntry.getValue()), startDate)) {
            isExistBiz = true;
            break;
          }
        }
      }
      return isExistBiz;
    }, true);
  }

  /**
   * 判断现金流量项目在后续期间是否存在业务单据
   */
  public static boolean existOnLaterPeriods(long itemId, List<Object> orgIds, Date versionDate) {
    List<Object> periodIds = new ArrayList<>();
    // The item is loaded to get its master id, which the checkers receive alongside the version
    // id.
    Long itemMasterId = CashFlowItemHelper.loadSingle(itemId).getMasterId();
    // With a date, only the periods after it are considered, and if there are none the method
    // returns false without asking any checker; with a null date the checkers receive an empty
    // period list.
    if (versionDate != null) {
      periodIds.addAll(BDUtil.getLaterCrossPeriods(versionDate));
      if (periodIds.isEmpty()) {
        return false;
      }
    }
    return checkers.stream().anyMatch(checker -> {
      return checker.isExist(orgIds, itemMasterId, itemId, periodIds);
    });
  }

  /**
   * 判断组织在指定年度及以后的期间是否存在业务单据
   */
  public static boolean existOnLaterPeriods(List<Object> orgIds, int year) {
    // Collects every bd_period id whose periodyear is at least year, e.g. year N covers N and all
    // later years.
    List<Object> laterPeriodIds =
        QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter("periodyear", ">=", year).toArray(), "id", -1);
    if (laterPeriodIds.isEmpty()) {
      return false;
    }
    // This overload uses the checkers' org-and-period form of isExist with no item, so any
    // business data of those orgs in those periods counts.
    return checkers.stream().anyMatch(checker -> checker.isExist(orgIds, laterPeriodIds));
  }

  /**
   * 获取组织在视图10下的上级组织
   */
  public static long getParentOrgId(Object useorgId) {
    // Looks up the org's row in bos_org_structure where view is 10 and returns that row's parent
    // as a long.
    QFilter orgFilter = new QFilter("org", "=", useorgId);
    QFilter viewFilter = new QFilter("view", "=", BDUtil.DEFAULT_ORG_VIEW);
    DynamicObject org = QueryServiceHelper.queryOne("bos_org_structure", "id,parent",
        new QFilter[]{orgFilter, viewFilter});
    return org.getLong("parent");
  }
}
