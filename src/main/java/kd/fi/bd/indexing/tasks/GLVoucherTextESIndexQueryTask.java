/*
 * Runs an Elasticsearch text search for voucher descriptions and returns the matching text record
 * ids. The constructor builds the whole query context once: it maps org, period and description
 * filter properties to index fields, moves description filters into wildcard search texts, keeps
 * the rest as plain filters, and sets paging and the result validator. doTaskJob then searches
 * only if that conversion succeeded, and validateESQueryResult wraps the returned ids.
 * checkDBMatchRecordCnt is a separate database probe that reads orderBys.
 */
package kd.fi.bd.indexing.tasks;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.es.exp.ESErrorCode;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.es.ESIndexQueryHelper;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;
import kd.fi.bd.util.timemeter.TimeCostMeter;

public class GLVoucherTextESIndexQueryTask extends AbstractBaseWorkTask<Serializable, Serializable, ESVouDescIndexQueryResult> {

    private static final Log logger = LogFactory.getLog(GLVoucherTextESIndexQueryTask.class);

    /**
     * Query ES context info
     */
    private ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> queryContext;

    /**
     * Sort clause used only by the second probe query in checkDBMatchRecordCnt; it is null until
     * setOrderBys is called.
     */
    private String orderBys;

    public static final String Prop_Description = "vdescription";

    public static final String Prop_Entry_Description = "entries.edescription";

    public static final String GL_VOUCHER = "gl_voucher";

    public static final String ES_RegText_Key = "regtext";

    /**
     * Join fragment that links the voucher table alias A to its text ownership rows and then to
     * the text info rows, so a condition on textinfo.fregtext can be appended.
     */
    public static final String Base_FullText_SQL_Join = " inner join t_bd_regtextownership ownership on ownership.fownerrecid=A.fid "
            + " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid ";

    /**
     * Format template with two placeholders, an operator and then a value, added as an AND
     * condition on textinfo.fregtext after Base_FullText_SQL_Join.
     */
    public static final String Direct_QueryFullText_Join_Clause = " and textinfo.fregtext %s %s";

    /**
     * taskId is passed to the superclass twice. The context is built here, so every other method
     * relies on queryContext being set by this point.
     */
    public GLVoucherTextESIndexQueryTask(Serializable taskId, String indexName, List<QFilter> originalFilter, int pageSize, int totalPageCnt, ESTextMatchModeEnum textMatchMode) {
        super(taskId, taskId);
        queryContext = buildESQueryContext(indexName, pageSize, totalPageCnt, originalFilter, textMatchMode);
    }

    /**
     * 构建查询参数上下文
     *
     * @param indexName      索引名称
     * @param pageSize       分页参数 : 每页的记录数
     * @param totalPageCnt   分页参数 : 要导出查询的分页次数
     * @param originalFilter 查询过滤条件
     * @param textMatchMode  模糊匹配模式
     */
    protected ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> buildESQueryContext(String indexName, final int pageSize,
                                                                                           final int totalPageCnt, final List<QFilter> originalFilter, ESTextMatchModeEnum textMatchMode) {
        // The context searches the bd_regtextinfo entity and starts with an UnCheck result until
        // the search replaces it.
        final ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> esIndexQueryTextContext = new ESIndexQueryTextContext<>(indexName,
                "bd_regtextinfo", pageSize, totalPageCnt, textMatchMode, new ESVouDescIndexQueryResult(RecordCheckStatus.UnCheck));
        // Only the id is selected; the extractor set below parses it into the Long ids of the
        // result.
        esIndexQueryTextContext.addESSelectedProps("id");
        // 注册查询条件到ES Filter的映射
        esIndexQueryTextContext.addQFilterToESFilterMapping("org", FTDataType.LONG)
                .addQFilterToESFilterMapping("org.id", "org", FTDataType.LONG)
                .addQFilterToESFilterMapping("period", FTDataType.LONG)
                .addQFilterToESFilterMapping("period.id", "period", FTDataType.LONG)
                .addQFilterToESFilterMapping(Prop_Description, ES_RegText_Key, FTDataType.STRING)
                .addQFilterToESFilterMapping(Prop_Entry_Description, ES_RegText_Key, FTDataType.STRING);// 添加摘要和分录摘要搜索的ES筛选转换
        // Orders hits by org and then period, both descending.
        esIndexQueryTextContext.addSortProp("org desc", "period desc");//增加特定的排序规则

        // 已转换为ES文本检索的条件下标，不再作为原始过滤条件
        Set<Integer> removeIndexs = new HashSet<>(originalFilter.size());
        try {
            // The callback gets each convertible filter and its position in originalFilter. Every
            // converted filter is added as an index filter, but only regtext ones are dropped from
            // the plain filters, so org and period conditions apply in both places.
            ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, esIndexQueryTextContext.getqFilterToEsFilterMapping(), (qFilter, index) -> {
                // 添加ES筛选条件
                esIndexQueryTextContext.addESFilter(qFilter);
                if (ES_RegText_Key.equals(qFilter.getProperty())) {
                    // 摘要文本前后加上通配符后作为检索文本
                    for (Object v : qFilter.getValue().getValues()) {
                        // Null values are skipped; each other value becomes a search text with
                        // wildcards added before and after it.
                        if (v != null)
                            esIndexQueryTextContext.addESFilterText(WildcardMatcher.addOrRemoveWildcard(WildcardPositionEnum.Pre_Suffix, true, v));
                    }
                    removeIndexs.add(index);
                }
            }, originalFilter);
            esIndexQueryTextContext.setFilterConverted(true);
        } catch (Exception e) {
            // With conversion marked failed, doTaskJob returns Exceed_Limit without searching.
            esIndexQueryTextContext.setFilterConverted(false);
            // The expected conversion error code is not logged; any other exception is.
            if (!(e instanceof KDException && ESErrorCode.QFilter_CONVERT_TO_ESFilter_ERROR == ((KDException) e).getErrorCode()))
                logger.error(e);
        }
        // Long.valueOf throws NumberFormatException if a hit's pk id is not numeric.
        esIndexQueryTextContext.setEsResultExtrator(esQueryResult -> esQueryResult.stream().map(r -> Long.valueOf(r.getPkId())).collect(Collectors.toList()));

        List<QFilter> newFilterList = new LinkedList<>();
        // The counter advances for every original filter, so it matches the callback indexes. For
        // example, with [org, vdescription, period] and index 1 removed, the remaining list is
        // [org, period]. The list is built even after a failed conversion, using whatever indexes
        // were recorded.
        int i = 0;
        for (QFilter f : originalFilter) {
            if (removeIndexs.contains(i++))
                continue;
            newFilterList.add(f);
        }
        esIndexQueryTextContext.setOriginalFilters(newFilterList);
        // 获取查询的页信息
        QueryPageInfo finalQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(0);
        // Page 0 takes totalPageCnt as its display size. Its total match count is cast to long
        // before multiplying to avoid int overflow: for example, 500 per page times 20 pages gives
        // 10000.
        finalQueryPageInfo.setDisplayPageSize(totalPageCnt);
        finalQueryPageInfo.setTotalMatchCnt((long) pageSize * totalPageCnt);
        // Page 1 uses the page size configured for this index.
        esIndexQueryTextContext.getQueryPageInof(1).setDisplayPageSize(ExIndexConstant.getESQueryPageSize(indexName));
        esIndexQueryTextContext.setEsQueryResultValidator(this::validateESQueryResult);
        return esIndexQueryTextContext;
    }

    @Override
    protected ESVouDescIndexQueryResult doTaskJob() {
        // A failed filter conversion is reported as Exceed_Limit, not as an empty match.
        if (!queryContext.isFilterConverted())
            return new ESVouDescIndexQueryResult(RecordCheckStatus.Exceed_Limit);
        return ESIndexQueryHelper.doESSearchAndValidate(this.queryContext);
    }

    /**
     * 将ES查询返回的文本ID封装为查询结果
     */
    protected ESVouDescIndexQueryResult validateESQueryResult(ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> esIndexQueryTextContext, List<Long> textIdList) {
        // Every id list that reaches here is marked Within_Limit, and its size becomes the actual
        // match count.
        ESVouDescIndexQueryResult result = new ESVouDescIndexQueryResult(RecordCheckStatus.Within_Limit);
        result.addAll(textIdList);
        result.setActualMatchCnt(textIdList.size());
        return result.pack();
    }

    @Deprecated
    protected RecordCheckStatus checkDBMatchRecordCnt(final String queryEntity, Collection<QFilter> srcFilters) {
        // Passes the two description properties to modifyFilters with a mapper that returns null.
        QFilterBuilder filterBuilder = QFilterBuilder.modifyFilters(srcFilters, f -> null,
                new String[]{Prop_Description, Prop_Entry_Description});
        // Timing log lines go to logger.info; the single stage is read and reset after the probes.
        TimeCostMeter timeMeter = TimeCostMeter.create(true, logger::info, new String[]{"stage"});
        int result = 0;
        // First probe: start 0, limit 1, so result becomes 1 if any row matches.
        try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity, "id", filterBuilder.toArray(), null,
                0, 1)) {
            result += (ds != null && ds.hasNext()) ? 1 : 0;
        }
        // Second probe starts at row 10000 with limit 1, ordered by orderBys, so result reaches 2
        // only when more than 10000 rows match. The possible values 0, 1 and 2 are then turned
        // into a status by RecordCheckStatus.parse.
        if (result > 0)
            try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity, "id", filterBuilder.toArray(), orderBys,
                    10000, 1)) {
                result += (ds != null && ds.hasNext()) ? 1 : 0;
            }
        timeMeter.outputTimeLog("\t->Perform DB SQL check whether exceed required amount of reocrds : Time Cost={}, MaxCnt={}, CheckResult={}",
                timeMeter.getAndReset(0), 10000, result);
        return RecordCheckStatus.parse(result);
    }

    public ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> getQueryContext() {
        return queryContext;
    }

    /**
     * A context set here is used as it stands by doTaskJob, without the processing done in
     * buildESQueryContext.
     */
    public void setQueryContext(ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> queryContext) {
        this.queryContext = queryContext;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
