/*
 * Runs the text search a ESIndexQueryTextContext describes on its full-text index and turns the
 * hits into the answer. The index filters of the context are used as they are, except the text
 * filters of the match mode: those are searched with the context's search texts (a text matches
 * when it meets any of them). Hits are fetched page by page in the sort order, up to the pages
 * and matches page 0 of the context allows:
 * - no hit: the initial result, marked No_Record;
 * - more hits than allowed: the initial result, marked Exceed_Limit;
 * - otherwise the validator's answer for the keys the extractor takes from the hits.
 */
package kd.fi.bd.indexing.es;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTHit;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;

public class ESIndexQueryHelper {

    private static final Log LOG = LogFactory.getLog(ESIndexQueryHelper.class);

    private ESIndexQueryHelper() {
    }

    public static <K, R extends IExIndexQueryResult> R doESSearchAndValidate(ESIndexQueryTextContext<K, R> context) {
        QueryPageInfo whole = context.getQueryPageInof(0);
        QueryPageInfo page = context.getQueryPageInof(1);
        int pageSize = page.getDisplayPageSize() > 0 ? page.getDisplayPageSize() : context.getPageSize();
        int pageCnt = whole.getDisplayPageSize() > 0 ? whole.getDisplayPageSize() : context.getTotalPageCnt();
        long maxMatchCnt = whole.getTotalMatchCnt() > 0 ? whole.getTotalMatchCnt() : (long) pageSize * pageCnt;
        if (pageSize <= 0 || pageCnt <= 0) {
            throw new IllegalArgumentException("full-text query without paging: " + context);
        }

        String[] select = context.getESSelectedProps().toArray(new String[0]);
        String[] sorts = context.getSortProps().toArray(new String[0]);
        FTFilter[] filters = buildSearchFilters(context);
        FullTextQuery query = FullTextFactory.getFullTextQuery(context.getIndexName());

        List<FTHit> hits = new ArrayList<>();
        for (int pageNo = 0; pageNo < pageCnt && hits.size() <= maxMatchCnt; pageNo++) {
            List<FTHit> pageHits = query.query(select, filters, sorts, pageNo * pageSize, pageSize);
            hits.addAll(pageHits);
            if (pageHits.size() < pageSize) {
                break;
            }
        }
        boolean exceeded = hits.size() > maxMatchCnt
                || (hits.size() == (long) pageSize * pageCnt && !query.query(select, filters, sorts, hits.size(), 1).isEmpty());
        LOG.info("ESIndexQueryHelper: index={}, filters={}, hits={}, exceeded={}", context.getIndexName(), java.util.Arrays.toString(filters),
                hits.size(), exceeded);

        R result = context.getInitialResult();
        if (exceeded) {
            result.setRecordCheckStatus(RecordCheckStatus.Exceed_Limit);
            return result;
        }
        if (hits.isEmpty()) {
            result.setRecordCheckStatus(RecordCheckStatus.No_Record);
            result.setActualMatchCnt(0);
            return result;
        }
        List<K> keys = context.getEsResultExtrator().apply(hits);
        return context.getEsQueryResultValidator().apply(context, keys);
    }

    private static FTFilter[] buildSearchFilters(ESIndexQueryTextContext<?, ?> context) {
        FTCompare textCompare = context.getTextMatchMode() == null ? null : context.getTextMatchMode().getValue();
        List<String> texts = context.getESFilterTexts();
        List<FTFilter> filters = new ArrayList<>();
        Set<String> textProps = new LinkedHashSet<>();
        for (FTFilter filter : context.getESFilters()) {
            if (filter.getCompare() == textCompare && !texts.isEmpty()) {
                textProps.add(filter.getProperty());
            } else {
                filters.add(filter);
            }
        }
        for (String prop : textProps) {
            filters.add(new FTFilter(prop, textCompare, FTValue.normal(FTDataType.STRING, texts.toArray())));
        }
        return filters.toArray(new FTFilter[0]);
    }
}
