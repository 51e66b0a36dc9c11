/*
 * Everything one full-text text search needs, gathered before it runs (see ESIndexQueryHelper):
 * the index and the entity whose ids it answers, paging, the text match mode, the fields to select
 * and sort by, which query filter properties map to which index fields, the index filters and the
 * search texts made from the filters, and the functions that turn hits into keys and keys into the
 * answer. The answer starts as the given initial result.
 *
 * Page infos by number: page 0 is the whole query (its display size is the number of pages to
 * fetch, its total match count the most matches taken), page 1 is one fetch (its display size is
 * the page size).
 */
package kd.fi.bd.model.indexing.context.es;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTHit;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;

public class ESIndexQueryTextContext<K, R extends IExIndexQueryResult> {

    private final String indexName;

    private final String entity;

    private final int pageSize;

    private final int totalPageCnt;

    private final ESTextMatchModeEnum textMatchMode;

    private final R initialResult;

    private final List<String> esSelectedProps = new ArrayList<>(2);

    private final Map<String, PairTuple<String, FTDataType>> qFilterToEsFilterMapping = new LinkedHashMap<>(8);

    private final List<String> sortProps = new ArrayList<>(2);

    private final List<FTFilter> esFilters = new ArrayList<>(4);

    private final List<String> esFilterTexts = new ArrayList<>(2);

    private final Map<Integer, QueryPageInfo> pageInfos = new HashMap<>(4);

    private boolean filterConverted;

    private List<QFilter> originalFilters = Collections.emptyList();

    private Function<List<FTHit>, List<K>> esResultExtrator;

    private BiFunction<ESIndexQueryTextContext<K, R>, List<K>, R> esQueryResultValidator;

    public ESIndexQueryTextContext(String indexName, String entity, int pageSize, int totalPageCnt,
                                   ESTextMatchModeEnum textMatchMode, R initialResult) {
        this.indexName = indexName;
        this.entity = entity;
        this.pageSize = pageSize;
        this.totalPageCnt = totalPageCnt;
        this.textMatchMode = textMatchMode;
        this.initialResult = initialResult;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPageCnt() {
        return totalPageCnt;
    }

    public ESTextMatchModeEnum getTextMatchMode() {
        return textMatchMode;
    }

    public R getInitialResult() {
        return initialResult;
    }

    public ESIndexQueryTextContext<K, R> addESSelectedProps(String... props) {
        Collections.addAll(esSelectedProps, props);
        return this;
    }

    public List<String> getESSelectedProps() {
        return esSelectedProps;
    }

    /**
     * Maps a query filter property to the index field of the same name.
     */
    public ESIndexQueryTextContext<K, R> addQFilterToESFilterMapping(String prop, FTDataType dataType) {
        return addQFilterToESFilterMapping(prop, prop, dataType);
    }

    public ESIndexQueryTextContext<K, R> addQFilterToESFilterMapping(String prop, String esProp, FTDataType dataType) {
        qFilterToEsFilterMapping.put(prop, new PairTuple<>(esProp, dataType));
        return this;
    }

    /**
     * Query filter property -> (index field, data type).
     */
    public Map<String, PairTuple<String, FTDataType>> getqFilterToEsFilterMapping() {
        return qFilterToEsFilterMapping;
    }

    /**
     * Sort fields, each "field" or "field desc".
     */
    public ESIndexQueryTextContext<K, R> addSortProp(String... props) {
        Collections.addAll(sortProps, props);
        return this;
    }

    public List<String> getSortProps() {
        return sortProps;
    }

    public void addESFilter(FTFilter filter) {
        esFilters.add(filter);
    }

    public List<FTFilter> getESFilters() {
        return esFilters;
    }

    /**
     * A search text in the form of the match mode (for wildcard matching, "*text*").
     */
    public void addESFilterText(String text) {
        esFilterTexts.add(text);
    }

    public List<String> getESFilterTexts() {
        return esFilterTexts;
    }

    public boolean isFilterConverted() {
        return filterConverted;
    }

    public void setFilterConverted(boolean filterConverted) {
        this.filterConverted = filterConverted;
    }

    public void setOriginalFilters(List<QFilter> originalFilters) {
        this.originalFilters = originalFilters;
    }

    public Function<List<FTHit>, List<K>> getEsResultExtrator() {
        return esResultExtrator;
    }

    public void setEsResultExtrator(Function<List<FTHit>, List<K>> esResultExtrator) {
        this.esResultExtrator = esResultExtrator;
    }

    public BiFunction<ESIndexQueryTextContext<K, R>, List<K>, R> getEsQueryResultValidator() {
        return esQueryResultValidator;
    }

    public void setEsQueryResultValidator(BiFunction<ESIndexQueryTextContext<K, R>, List<K>, R> esQueryResultValidator) {
        this.esQueryResultValidator = esQueryResultValidator;
    }

    /**
     * The page info of the number, made when first asked for.
     */
    public QueryPageInfo getQueryPageInof(int pageNo) {
        return pageInfos.computeIfAbsent(pageNo, k -> new QueryPageInfo());
    }

    @Override
    public String toString() {
        return "ESIndexQueryTextContext{index=" + indexName + ", entity=" + entity + ", pageSize=" + pageSize
                + ", totalPageCnt=" + totalPageCnt + ", mode=" + textMatchMode + ", esFilters=" + esFilters
                + ", texts=" + esFilterTexts + ", converted=" + filterConverted + '}';
    }
}
