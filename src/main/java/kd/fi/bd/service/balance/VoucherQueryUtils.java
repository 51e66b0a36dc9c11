/*
 * Rewrites general-ledger voucher query filters into cheaper equivalents and runs voucher queries
 * with them. enhanceFilters drives the rewrites in a fixed order: sub-property filters become id
 * IN lists, voucher-number filters become voucher id lists, and flex assist-group value filters
 * become assist-group id lists. After that it adds temporary-voucher index ids, merges duplicates,
 * consults the full-text index for description filters, and copies org and period filters onto
 * entry fields. A rewrite whose lookup returns more rows than the IN threshold leaves the original
 * filter in place. The public query methods enhance their filters first and may split a large
 * account IN filter into batches whose result sets are merged.
 */
package kd.fi.bd.service.balance;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.shard.ESShardingHintContext;
import kd.fi.bd.consts.VoucherStatus;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.tasks.GLVoucherTextESIndexQueryTask;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.service.common.BillParamService;
import kd.fi.bd.service.voucher.TempVoucherIndexAdapter;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DataSetHandler;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PermissonType;
import kd.fi.bd.util.filter.FilterValueMergeContainer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Only static members; the private constructor below prevents instances.
 */
public class VoucherQueryUtils {
	private static final Log LOGGER = ExtLogFactory.getLog(VoucherQueryUtils.class);
	
	private static final String POINT = ".";
	/**
	 * Splits a flex segment such as "assgrp_x" into exactly two parts in buildFlexFilter.
	 */
	private static final String REGEX = "_";
	/**
	 * Escaped because String.split takes a regular expression, where a bare "." would match every
	 * character.
	 */
	private static final String REGEX_POINT = "\\.";
	/**
	 * Assist table names and their columns: assval holds the assist value and hg is the column
	 * selected, joined on and returned as the group id in queryFlexDataSet.
	 */
	private static final String GL_ASSIST_TXT = "gl_assist_txt";
	private static final String GL_ASSIST_BD = "gl_assist_bd";
	private static final String ASSVAL = "assval";
	private static final String HG = "hg";
	private static final String ENTRIES_PREFIX = "entries.";
	/**
	 * Entry description path "entries.edescription"; it is a compile-time constant so it can serve
	 * as a switch case label in doFullTextSearchOptimize.
	 */
	private static final String Prop_Entry_Description = (ENTRIES_PREFIX + "edescription");
	/**
	 * Accepts only plain property comparisons: no join, exists, expression, meta-join or join-SQL
	 * forms. The match helpers below consider only filters that pass, so complex filters always go
	 * through unchanged.
	 */
	private static final Predicate<QFilter> IS_SINGLE_Q_FILTER = x -> null != x && !x.isJoinFilter()
			&& !x.isExistsFilter() && !x.isExpressValue() && !x.isParseExistsValue() && !x.isOnMetaJoinPropertyFilter()
			&& !x.isJoinSQLFilter();
	/**
	 * Header properties that enhanceOrgPeriodFilterToEntry mirrors onto the entry as
	 * ENTRIES_PREFIX + E_PREFIX + prop; for example "org" becomes "entries.eorg".
	 */
	private static final String[] ADD_TO_ENTRY_PROPS = new String[] {"org", "period"};
	private static final String E_PREFIX = "e";
	private static final String ID_SUFFIX = ".id";

	private VoucherQueryUtils() {
	}

	/**
	 * 直接返回原排序条件
	 *
	 * @param orderBy 排序条件
	 * @param existsEntrySelect 是否查分录字段
	 * @return 排序条件
	 */
	@Deprecated
	public static String enhanceOrderBy(String orderBy, boolean existsEntrySelect) {
		return orderBy;
	}

	// region enhanceFilters
	
	/**
	 * 凭证查询过滤条件优化
	 *
	 * @param originalFilters 原始filters
	 * @param selectEntry 是否查分录
	 * @return 优化后的filters
	 */
	public static QFilter[] enhanceFilters(QFilter[] originalFilters, boolean selectEntry) {
		// Loads the gl_voucher metadata from EntityMetadataCache and delegates.
		return enhanceFilters(originalFilters, selectEntry, EntityMetadataCache.getDataEntityType("gl_voucher"));
	}

	/**
	 * 凭证查询过滤条件优化
	 *
	 * @param originalFilters 原始filters
	 * @param selectEntry 是否查分录
	 * @param voucherEntityType 凭证实体元数据
	 * @return 优化后的filters
	 */
	public static QFilter[] enhanceFilters(QFilter[] originalFilters, boolean selectEntry,
										   MainEntityType voucherEntityType) {
		// Null or empty input is returned as the same reference without any lookups.
		if (originalFilters == null || originalFilters.length == 0) {
			return originalFilters;
		}
		// formatFilterAsString yields only a placeholder unless debug trace is on, so this log
		// costs little in normal runs.
		LOGGER.info("voucher_filter_enhance original filters is : " +
				formatFilterAsString(Arrays.stream(originalFilters)));
		try {
			VoucherFilterEnhanceService enhancer = VoucherFilterEnhanceService.Builder.
					commonBuilder().
					build();
			// The list returned here is mutated in place by each following step, so every step
			// sees the filters as left by the one before.
			VoucherEnhancedFilters voucherEnhancedFilters = enhancer.enhancFilters(originalFilters);
			List<QFilter> filterList = voucherEnhancedFilters.getFilters();

			// Basedata sub-property filters are handled first; this step skips account, org,
			// period, book type and assist-group entities, which the account and flex steps below
			// handle instead.
			enhanceSubPropToMainPropIdFilter(filterList, voucherEntityType);
			enhanceAcountFilter(filterList);
			enhanceVchNumFilterToVchIdFilter(filterList);
			enhanceFlexFilter(filterList);
			/*为查询凭证新增临时凭证索引优化 根据凭证状态=尚未提交的筛选条件判断*/
			doTempVoucherIndexOptimize(filterList);

			/* 合并重复的过滤条件 */
			if (OptimizeControlPanel.isFilterAutoOptimizeEnabled()) {
				LOGGER.info("start mergeDuplicateFilters original filters is : {}", filterList);
				// Merging runs after all id rewrites, so duplicate id filters produced by them are
				// also folded.
				filterList = QFilterBuilder.mergeDuplicateFilters(filterList);
				LOGGER.info("Completed mergeDuplicateFilters merged filters is : {}", filterList);
			}

			/* 优化摘要查询 VouDescOptimize */
			boolean isESIndexEnabled = ESServiceHelper.isESIndexingEnable("bd_regtextinfo");
			// The full-text step runs only when the bd_regtextinfo index is enabled; otherwise
			// description filters stay as ordinary filters.
			if (isESIndexEnabled) {
				LOGGER.info("start doFullTextSearchOptimize original filters is : (Enabled={}), {}",
						isESIndexEnabled,
						QFilterBuilder.dumpQFilters(filterList));

				// Replaces the working list with the filters held by the returned builder, which
				// may include an index-derived filter or only a void filter.
				filterList = doFullTextSearchOptimize(filterList, selectEntry).getFilters();
			}

			LOGGER.info("voucher_filter_enhance vch no trans filters is : " +
					formatFilterAsString(filterList.stream()));
			// Entry copies of org/period are added only when some filter already targets entry
			// fields and the parameter, which defaults to true, allows it.
			if (isEntryRedundantFilterEnable() && existsEntriesFilter(filterList.toArray(new QFilter[0]))) {
				enhanceOrgPeriodFilterToEntry(filterList);
				LOGGER.info("voucher_filter_enhance add eorg eperioid filters is : " +
						formatFilterAsString(filterList.stream()));
			}

			return filterList.toArray(new QFilter[0]);
		} catch (Exception e) {
			LOGGER.error("voucher_filter_enhance failed on:" + e.getMessage(), e);
			return originalFilters;
		}
	}

	/**
	 * True when any top-level filter, or any filter nested in it, refers to the voucher entries.
	 */
	public static boolean existsEntriesFilter(QFilter[] filters) {
		if (ArrayUtils.isEmpty(filters)) {
			return false;
		}
		return Arrays.stream(filters).filter(Objects::nonNull)
				.anyMatch(x -> isEntriesFilter(x) || x.getNests(true).stream().filter(Objects::nonNull)
						.anyMatch(y -> isEntriesFilter(y.getFilter())));
	}

	/**
	 * Recognises three forms: a property starting with "entries.", an expression filter whose
	 * property is "1" and whose value text mentions "entries.", and a join whose entity path
	 * contains "gl_voucher.entries" in any letter case.
	 */
	protected static boolean isEntriesFilter(QFilter filter) {
		return filter != null && (filter.getProperty().startsWith(ENTRIES_PREFIX)
				|| ("1".equals(filter.getProperty()) && filter.getValue() != null
						&& filter.getValue().toString().contains(ENTRIES_PREFIX))
				|| (StringUtils.isNotEmpty(filter.getJoinEntityPath()) && filter.getJoinEntityPath().toLowerCase()
						.contains("gl_voucher.entries")));
	}
	
	/** 
	 * @Description 临时凭证索引查询优化
	 * @param filters
	 */
	private static void doTempVoucherIndexOptimize(List<QFilter> filters) {
		// Feature switch read from bill parameters; it defaults to true when the parameter is
		// absent.
		boolean enable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.query.withTempVoucherIndex.enable", true);
		LOGGER.info("fi.gl.voucher.query.withTempVoucherIndex.enable:" + enable);
		if(!enable)
			return;//如果配置为false，就不进行优化操作
		// Only billstatus filters are visited. One that VoucherStatus reports as the not-submitted
		// condition is ANDed with id IN the ids the temp index returns for the whole filter list,
		// keeping the original status condition. When the Optional is empty the filter stays as it
		// is.
		QFilterBuilder qFilterBuilder = QFilterBuilder.modifyFilters(filters, false,  filter->{
			if(!VoucherStatus.isFilterNotSubmittedVoucher(filter))
				return filter;
			Optional<Set<Long>> tempIds = TempVoucherIndexAdapter.tryGetTempIdsByVoucherQueryFilter(filters, getInThreshold());
			return tempIds.map(ids-> new QFilter("id", "in", ids).and(filter)).orElse(filter);
		}, "billstatus");
		// Clear and refill so that the caller's list object, not a new one, carries the result.
		filters.clear();
		filters.addAll(qFilterBuilder.getFilters());
	}
	
	
	private static int getInThreshold() {
		// A non-positive configured threshold falls back to 1000; callers fetch threshold + 1 rows
		// to detect overflow.
		return HugeInConfig.inThreshold() > 0 ? HugeInConfig.inThreshold() : 1000;
	}


	/**
	 * 凭证摘要查询优化 <br>
	 * 1. 存在凭证摘要或分录摘要条件，且存在组织、期间条件时，通过 ES 索引查询匹配结果。<br>
	 * 2. 匹配数量在限制内且大于0时，追加索引结果生成的过滤条件。<br>
	 * 3. 索引无匹配记录时，替换为空结果过滤条件。<br>
	 * 4. 其他情况保持原查询条件。<br>
	 *
	 * @param srcFilterList 原始查询过滤条件
	 * @param selectEntry 是否查询分录字段
	 * @return 优化后的查询过滤条件
	 */
	static QFilterBuilder doFullTextSearchOptimize(List<QFilter> srcFilterList, boolean selectEntry) throws Exception {
		// Org and period values are collected to scope the index search; both sets must be
		// non-empty before the index is used.
		Set<Object> orgIdList = new HashSet<>(8);
		Set<Object> perioIdList = new HashSet<>(8);
		AtomicBoolean hasEDescription = new AtomicBoolean(false);
		AtomicBoolean hasVDescription = new AtomicBoolean(false);

		FilterValueMergeContainer mergeContainer = new FilterValueMergeContainer(2);
		// The visitor is restricted to the listed properties and returns every filter unchanged,
		// so this pass only gathers values and description filters.
		QFilterBuilder optimizeResult = QFilterBuilder.modifyFilters(srcFilterList, false, filter ->
		{
			switch (filter.getProperty().toLowerCase()) {
				case "org" :
				case "orgid" :
				case "org.id" :
					// Spreads a scalar or container value into the set; for example org in (1, 2)
					// adds 1 and 2.
					QFilterBuilder.parseContainerValues(filter.getValue(), orgIdList::add);
					break;
				case "period" :
				case "periodid" :
				case "period.id" :
					QFilterBuilder.parseContainerValues(filter.getValue(), perioIdList::add);
					break;
				case "vdescription" :
					// 保存凭证摘要的查询条件
					hasVDescription.set(true);
					mergeContainer.addFilter(filter);
					break;
				case Prop_Entry_Description :
					// 保存分录摘要的查询条件
					hasEDescription.set(true);
					mergeContainer.addFilter(filter);
					break;
				default :
					break;
			}
			return filter;
		}, Prop_Entry_Description, "vdescription", "org", "orgid", "org.id", "period", "periodid", "period.id");

		LOGGER.info("doFullTextSearchOptimize hasEDescription={}, hasVDescription = {}, mergeContainer={}",
				hasEDescription, hasVDescription, mergeContainer);
		// Without both org and period values no sharding hint can be formed, so the index is
		// skipped and the filters stay as they are.
		if ((hasEDescription.get() || hasVDescription.get())) {
			// orgIdList、periodIdList 非空时 表示存在查询 org & period 查询条件
			if (CollectionUtils.isNotEmpty(orgIdList) && CollectionUtils.isNotEmpty(perioIdList)) {
				// The merged copy is what the index task receives; optimizeResult still holds the
				// filters as visited above.
				srcFilterList = QFilterBuilder.mergeDuplicateFilters(srcFilterList);
				// 索引查询方式
				ESTextMatchModeEnum textMatchModeEnum = ESTextMatchModeEnum.Wildcard;
				// The hint context limits the index search to the collected orgs and periods and
				// is closed when this block exits.
				try (ESShardingHintContext ignored = ESShardingHintContext.create("bd_regtextinfo",
						new HintCondition("org", FilterType.in_range, orgIdList),
						new HintCondition("period", FilterType.in_range, perioIdList)))
				{
					// 根据查询页大小 查询最大限度
					int pageSize = ExIndexConstant.getESQueryPageSize("bd_regtextinfo");
					int maxCount = ExIndexConstant.getESQueryMaxCount("bd_regtextinfo");

					GLVoucherTextESIndexQueryTask queryTask =
							new GLVoucherTextESIndexQueryTask(null, "bd_regtextinfo",
									srcFilterList, pageSize, maxCount / pageSize, textMatchModeEnum);
					ESVouDescIndexQueryResult exIndexResult = queryTask.call();
					if (exIndexResult != null) {
						switch (exIndexResult.getRecordCheckStatus()) {
							// Within the limit, a filter built from the matched records is added
							// beside the original description filters, which still apply at the
							// database.
							case Within_Limit:
								if (exIndexResult.getActualMatchCnt() > 0) {
									optimizeResult.add(exIndexResult.buildQFilter(hasEDescription.get(), hasVDescription.get()))
											.toArray();
								}
								break;
							// No index match means no voucher can match, so every filter is
							// replaced by a void filter and the query returns nothing.
							case No_Record:
								optimizeResult.clear().add(QFilterBuilder.getVoidFilter()).toArray();
								break;
							// Any other status leaves the filters unchanged, and the database
							// evaluates the description filters itself.
							default:
								// Do nothing.
								break;
						}
					}
					LOGGER.info("After GLVoucherTextESIndexQueryTask: IExIndexQueryResult={}", exIndexResult);
				}
			}
		}
		LOGGER.info("Final doFullTextSearchOptimize Result: IExIndexQueryResult={}", optimizeResult);
		return optimizeResult;
	}



	/**
	 * Each filter is split by recombine and keyed by its text. A repeated text keeps its first
	 * position in the order but takes the later instance as the value; null entries are skipped.
	 */
	public static List<QFilter> distinctToFilterList(QFilter[] originalFilters) {
		Map<String, QFilter> filterMap = new LinkedHashMap<>(originalFilters.length);
		for (QFilter originalFilter : originalFilters) {
			if (originalFilter != null) {
				QFilter[] recombine = originalFilter.recombine();
				for (QFilter filter : recombine) {
					filterMap.put(filter.toString(), filter);
				}
			}
		}

		return new LinkedList<>(filterMap.values());
	}

	/**
	 * Turns a filter on a basedata sub-property into an IN filter on the main property's ids. For
	 * example, "entries.currency.number = X" matches with mainProp "currency", fullMainProp
	 * "entries.currency" and subProp ".number". It becomes "entries.currency in (ids)" when the id
	 * lookup stays within the threshold.
	 */
	private static void enhanceSubPropToMainPropIdFilter(List<QFilter> filterList, MainEntityType voucherEntityType) {
		//从过滤中找到子属性,取主属性的id
		//entires.account.number -> entries.account.id
		QFilterBuilder.RegexFilterNameMatcher mainPropMatcher =
				new QFilterBuilder.RegexFilterNameMatcher("(?<fullMainProp>(entries\\.)?(?<mainProp>.*?))(?<subProp>\\..*)");

		QFilterBuilder filterBuilder = QFilterBuilder
				.modifyFilters(filterList,
						false,
						srcFilter -> {
							// The groups come from the matcher's cached match for the filter
							// currently being visited, so the matcher is also passed to
							// modifyFilters below.
							String mainProp = mainPropMatcher.getMatchCacheResult().group("mainProp");
							String fullMainProp = mainPropMatcher.getMatchCacheResult().group("fullMainProp");
							String subProp = mainPropMatcher.getMatchCacheResult().group("subProp");
							// Drops the leading dot, so ".number" becomes "number".
							if (org.apache.commons.lang3.StringUtils.isNotEmpty(subProp) && subProp.startsWith(POINT)) {
								subProp = subProp.substring(1);
							}
							
							LOGGER.info("filter transform debug: mainProp={},fullMainProp={},subProp={}", mainProp, fullMainProp, subProp);
							IDataEntityProperty propertyBuf;
							// The property is looked up without the "entries." prefix, and only
							// basedata references can be resolved to ids.
							if ((propertyBuf = voucherEntityType.findProperty(mainProp)) == null || !(propertyBuf instanceof BasedataProp)) {
								return srcFilter;
							}
							
							//如果存在主属性双过滤（如account.id与account.number同时存在）则不考虑将子属性转为主属性的过滤
							List<QFilter> filters = getFilterMatchAndNestsAllMatchFilterList(Collections.singletonList(srcFilter),
									x -> x.getProperty().startsWith(fullMainProp + ".") && !x.getProperty().equalsIgnoreCase(fullMainProp + "." + "id"));
							if (filters.isEmpty())
								return srcFilter;
								
							String mainPropEntity = ((BasedataProp)propertyBuf).getBaseEntityId();
							// These main properties are left alone here: org, book type and
							// period, every entity starting with "assgrp_", and bd_accountview.
							if (VoucherFilterProp.ORG.getFullMainProp().equalsIgnoreCase(fullMainProp) || VoucherFilterProp.BOOK_TYPE.getFullMainProp().equalsIgnoreCase(fullMainProp)
									 || VoucherFilterProp.PERIOD.getFullMainProp().equalsIgnoreCase(fullMainProp) || mainPropEntity.startsWith("assgrp_") || mainPropEntity.equalsIgnoreCase("bd_accountview")) {
								return srcFilter;
							}
							return transSubPropFilterToMainPropFilter(srcFilter, mainPropEntity, fullMainProp, subProp);
						},
						mainPropMatcher);
		filterList.clear();
		filterList.addAll(filterBuilder.getFilters());
	}

	/**
	 * 将科目子属性过滤条件转换为科目ID过滤条件
	 *
	 * @param filterList
	 */
	private static void enhanceAcountFilter(List<QFilter> filterList) {
		// Selects account filters other than the plain id, whose nests are also account
		// sub-property filters, such as "entries.account.number in (...)".
		List<QFilter> accountFilters = getFilterMatchAndNestsAllMatchFilterList(filterList,
				x -> x.getProperty().startsWith("entries.account.")
						&& !x.getProperty().equalsIgnoreCase("entries.account.id"));
		if (accountFilters.isEmpty()) {
			return;
		}
		// The account lookup is made per org, so without an org or org.id filter of = or in there
		// is nothing to scope it and the filters stay.
		Set<Long> filterOrgIds = getFilterOrgIds(filterList);
		if (CollectionUtils.isEmpty(filterOrgIds)) {
			return;
		}
		// Strips the "entries.account." part, so each filter applies directly to the account
		// entity; for example "entries.account.number" becomes "number".
		List<QFilter> filters = transFilterList(accountFilters, x -> {
			QFilter filter = x.__copy(false);
			filter.__setProperty(getSubProperty(x.getProperty()));
			return filter;
		});
		int inThreshold = getInThreshold();
		// Searches account history from Date(0) to AccountRefUtils.getEndDate() for the filter
		// orgs and asks for at most threshold + 1 ids. With a threshold of 1000, a result of 1001
		// ids shows the limit was exceeded.
		Set<Long> accountIds = BDGLServiceFactory.getService(IAccountQueryService.class).queryHistoryAccountIds(filterOrgIds, 0L,
				new Date(0L), AccountRefUtils.getEndDate(), filters, inThreshold + 1);
		if (accountIds.size() > inThreshold) {
			return;
		}
		// The sub-property filters are replaced by one id IN filter; the rewrite happens only when
		// the ids fit within the threshold.
		filterList.removeAll(accountFilters);
		filterList.add(new QFilter("entries.account", "in", accountIds));
	}

	/**
	 * Maps one sub-property filter, including its nests, onto the referenced entity; for example
	 * "entries.currency.number = X" is queried as "number = X" on filterEntity. The result becomes
	 * "mainProp in (ids)", or the original filter when the ids exceed the threshold.
	 */
	private static QFilter transSubPropFilterToMainPropFilter(QFilter srcFilter,
															  String filterEntity,
															  String mainProp,
															  String subProp) {
		LOGGER.info("voucher_filter_enhance origianl sub prop filters is : " + srcFilter);
		List<QFilter> mainPropEntityFilterList =
				transFilterList(Collections.singletonList(srcFilter),
						x -> {
							QFilter filter = x.__copy(false);
							filter.__setProperty(getSubProperty(x.getProperty()));
							return filter;
						});

		LOGGER.info("voucher_filter_enhance trans main prop entity filters is : " + mainPropEntityFilterList);
		return tryGetMainPropIdsIfLimited(mainPropEntityFilterList, filterEntity, mainProp)
				.map(x -> new QFilter(mainProp, "in", x))
				.orElse(srcFilter);
	}

	/**
	 * Resolves filters on a main property to that entity's ids. When every filter and nest is an
	 * id filter with = or in, no query runs: the top-level values are intersected, so "id in (1,
	 * 2, 3)" and "id = 2" give {2}. Otherwise the entity is queried under the IN threshold rule.
	 */
	public static Optional<Collection<Object>> tryGetMainPropIdsIfLimitedInVoucherFilters(List<QFilter> filters,
			String filterEntity, String mainProp) {
		AtomicBoolean isAllIDFilter = new AtomicBoolean(true);
		List<QFilter> mainPropEntityFilterList = transFilterList(filters, x -> {
			QFilter filter = x.__copy(false);
			String subProperty = getSubProperty(x.getProperty());
			if (!"id".equalsIgnoreCase(subProperty)
					|| (!"=".equalsIgnoreCase(filter.getCP()) && !"in".equalsIgnoreCase(filter.getCP()))) {
				// A single non-id property or a non-equality operator forces the query path.
				isAllIDFilter.set(false);
			}
			filter.__setProperty(subProperty);
			return filter;
		});
		if (CollectionUtils.isNotEmpty(mainPropEntityFilterList) && isAllIDFilter.get()) {
			// 若主属性过滤全为ID过滤，仅取id交集
			Set<Object> filterIds = null;
			for (QFilter idFilter : mainPropEntityFilterList) {
				Set<Object> ids = convertFilterValue(idFilter.getValue()).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toSet());
				if (filterIds == null) {
					filterIds = ids;
				} else {
					filterIds.retainAll(ids);
				}
			}
			return Optional.ofNullable(filterIds);
		}
		LOGGER.info("voucher_filter_enhance trans main prop entity filters is : " + mainPropEntityFilterList);
		return tryGetMainPropIdsIfLimited(mainPropEntityFilterList, filterEntity, mainProp);
	}

	/**
	 * Returns the part after the main property, defaulting to "id". Examples:
	 * "entries.account.number" gives "number", "org.id" gives "id", "org" gives "id", "org." gives
	 * "id", and "entries.account.group.number" gives "group.number".
	 */
	private static String getSubProperty(String origianlProperty) {
		if (origianlProperty.startsWith("entries.")) {
			origianlProperty = origianlProperty.replace("entries.", "");
		}
		int pointIndex = origianlProperty.indexOf(POINT);
		if (pointIndex >= 0) {
			String subProperty = origianlProperty.substring(pointIndex + 1);
			return org.apache.commons.lang3.StringUtils.isNotBlank(subProperty) ? subProperty : "id";
		} else {
			return "id";
		}
	}

	/**
	 * Returns the entity's primary keys matching entityFilters, or empty when there are more than
	 * the IN threshold; callers keep their original filter on empty. The org permission filter is
	 * appended to the list passed in, so the caller's list grows.
	 */
	private static Optional<Collection<Object>> tryGetMainPropIdsIfLimited(List<QFilter> entityFilters,
																		   String filterEntity,
																		   String mainProp) {
		QFilter customFilter = getCustomFilterOnMainPropEntity(mainProp);
		if (customFilter != null) {
			entityFilters.add(customFilter);
		}
		// org, entries.comassist1 and entries.comassist2 are queried without a row limit (-1), so
		// they always yield ids.
		if ("org".equalsIgnoreCase(mainProp) || "entries.comassist1".equalsIgnoreCase(mainProp) || "entries.comassist2".equalsIgnoreCase(mainProp)) {
			// 组织及 comassist1、comassist2 不限制查询数量
			return Optional.of(QueryServiceHelper.queryPrimaryKeys(filterEntity, entityFilters.toArray(new QFilter[0]),
					null, -1));
		}
		int inThreshold = getInThreshold();
		// Asks for threshold + 1 keys, so an extra row shows that the id list would be too long.
		List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(filterEntity, entityFilters.toArray(new QFilter[0]),
				null, inThreshold + 1);
		if (pkValues.size() > inThreshold) {
			return Optional.empty();
		}
		return Optional.of(pkValues);
	}
	
	private static QFilter getCustomFilterOnMainPropEntity(String mainProp) {
		if ("org".equals(mainProp)) {
			// For org, the ids are restricted to the list BDUtil returns for gl_voucher with view
			// permission.
			return new QFilter("id", "in", BDUtil.getAcctOrgPkList("gl_voucher", PermissonType.VIEW));
		}
		return null;
	}

	/**
	 * 查询存期间类型过滤条件组件转换
	 *
	 * @param filterList
	 */
	private static void enhancePeriodFilter(List<QFilter> filterList) {
		List<QFilter> vchPeriodFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList, x -> x.getProperty()
				.startsWith("period"));
		if (vchPeriodFilterList.isEmpty()) {
			return;
		}
		if (vchPeriodFilterList.size() == 1 && ("in".equalsIgnoreCase(vchPeriodFilterList.get(0).getCP())
				|| "=".equalsIgnoreCase(vchPeriodFilterList.get(0).getCP()))) {
			return;
		}
		List<QFilter> periodFilterList = transFilterList(vchPeriodFilterList, x -> {
			QFilter filter = x.__copy(false);
			filter.__setProperty(getSubProperty(x.getProperty()));
			return filter;
		});

		List<Object> periodIdList = QueryServiceHelper.queryPrimaryKeys("bd_period",
				periodFilterList.toArray(new QFilter[0]), null, -1);
		filterList.removeAll(vchPeriodFilterList);
		
		filterList.add(new QFilter("period", "in", periodIdList));
	}

	/**
	 * 凭证字号查询过滤条件组件转换
	 *
	 * @param filterList
	 */
	private static void enhanceVchNumFilterToVchIdFilter(List<QFilter> filterList) {
		// Only exact voucher-number matches (= or in) can be turned into a finite id list.
		Predicate<QFilter> vchNoFilter = x -> x.getProperty().equalsIgnoreCase("billno")
				&& ("=".equalsIgnoreCase(x.getCP()) || "in".equalsIgnoreCase(x.getCP()));
		List<QFilter> vchNumFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList, vchNoFilter);
		LOGGER.info("voucher_filter_enhance vch num filter is : " + vchNumFilterList);
		if (CollectionUtils.isEmpty(vchNumFilterList)) {
			return;
		}
		int limit = getInThreshold();
		// The remaining filters go only to the sharding helper, which uses them to route the table
		// access; the lookup itself filters on billno alone.
		List<QFilter> filters = new ArrayList<>(filterList);
		filters.removeAll(vchNumFilterList);
		
		try (DataSet vouchers = FIXDBShardingHelper.doSharingTableOperation("gl_voucher",
				new QFilterBuilder(filters),
				(ctx, hints) -> QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(),
						"gl_voucher",
						"id",
						vchNumFilterList.toArray(new QFilter[0]),
						"billno",
						limit + 1))) {
			List<Object> voucherIds = new ArrayList<>(10);
			
			// A null result from the sharding helper leaves the filters unchanged.
			if (vouchers == null) {
				return;
			}
			
			// Column 0 is the selected id.
			vouchers.forEach(x -> voucherIds.add(x.get(0)));
			if (voucherIds.size() > limit) {
				return;
			}
			
			// The billno filters are replaced by an id IN filter, and the other filters still
			// apply in the main query.
			filterList.removeAll(vchNumFilterList);
			QFilter idFilter = new QFilter("id", "in", voucherIds);
			LOGGER.info("voucher_filter_enhance vch num to id filter is : " + idFilter);
			filterList.add(idFilter);
		}
	}

	private static int getEnhanceFlexFilterGroupIdLimitSize() {
		// Maximum assist-group ids allowed in the entries.assgrp IN filter; 1000 when unset, and a
		// non-positive value disables that rewrite.
		int limitSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.voucher.query.filters.limitsize", 1000);
		LOGGER.info("voucher_filter_enhance flex limt size:" + limitSize);
		return limitSize;
	}

	private static int getEnhanceFlexFilterAddAccountIdLimitSize() {
		// Maximum account ids allowed in the added account filter; 5 when unset.
		int limitSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.voucher.query.filters.account.limitsize", 5);
		LOGGER.info("voucher_filter_enhance flex add acount limt size:" + limitSize);
		return limitSize;
	}

	/**
	 * Handles leaf filters on "entries.assgrp_*" with = or in. Filters the parser cannot read are
	 * dropped from the flex list and stay untouched. Within the group limit they are replaced by
	 * "entries.assgrp in (group ids)". Without an account filter, an account IN filter for
	 * accounts using these assist items may also be added as an extra restriction.
	 */
	private static void enhanceFlexFilter(List<QFilter> filterList) {
		List<QFilter> flexFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
				x -> x.getNests(false).isEmpty() && x.getProperty().startsWith("entries.assgrp_")
						&& ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));
		List<FlexFilter> flexFilters = transFlexFilterList(flexFilterList);
		if (flexFilters.isEmpty())
			return;

		int limitSize = getEnhanceFlexFilterGroupIdLimitSize();
		if (limitSize > 0) {
			List<Object> flexGroupIds = buildFlexGroupIdList(flexFilters, limitSize);
			// buildFlexGroupIdList fetches limit + 1 ids, so this check fails exactly when the
			// limit was exceeded.
			if (flexGroupIds.size() <= limitSize) {
				filterList.removeAll(flexFilterList);
				filterList.add(new QFilter("entries.assgrp", "in", flexGroupIds));
			}
		}
		// Any account filter, including one written by the account step, makes the added account
		// restriction unnecessary.
		boolean existsAcctFilter =
				filterList.stream().anyMatch(x -> x.getProperty().startsWith("entries.account"));
		if (existsAcctFilter) {
			return;
		}
		Map<String, FlexProperty> flexPropertyMap =
				FlexUtils.batchGetFlexProperty(flexFilters.stream().map(FlexFilter::getFlexField).distinct()
						.toArray(String[]::new));
		Set<Long> flexPropIdSet =
				flexPropertyMap.values().stream().map(FlexProperty::getId).collect(Collectors.toSet());
		if (flexPropIdSet.isEmpty()) {
			return;
		}
		// Finds accounts whose check-item entries use any of the flex properties in the query.
		QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexPropIdSet);
		List<Object> accIdList =
				QueryServiceHelper.queryPrimaryKeys("bd_accountview", assistFilter.toArray(), null, -1);
		int accountLimit = getEnhanceFlexFilterAddAccountIdLimitSize();
		// The account filter is only added, never substituted, so a list above the limit is simply
		// skipped.
		if (accIdList.size() <= accountLimit) {
			filterList.add(new QFilter("entries.account", "in", accIdList));
		}
	}

	/**
	 * For org and then period, when no filter already targets "entries.eorg" or "entries.eperiod",
	 * copies each header filter on the property or its ".id" form onto the entry field with the
	 * same operator and value. For example "period in (5, 6)" adds "entries.eperiod in (5, 6)"
	 * while the header filter stays. Filters on other sub-properties, such as "org.number", are
	 * not copied.
	 */
	public static void enhanceOrgPeriodFilterToEntry(List<QFilter> filterList) {
		for (String addToEntryProp : ADD_TO_ENTRY_PROPS) {
			List<QFilter> originalEntryPropFilterList = filterList.stream()
					.filter(Objects::nonNull)
					.filter(x -> isFilterMatchOrNestsAnyMatch(x,
							y -> y.getProperty().startsWith(ENTRIES_PREFIX + E_PREFIX + addToEntryProp)))
					.collect(Collectors.toList());
			if (originalEntryPropFilterList.isEmpty()) {
				List<QFilter> porpFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
						x -> x.getProperty().equalsIgnoreCase(addToEntryProp)
								|| x.getProperty().equalsIgnoreCase(addToEntryProp + ID_SUFFIX));
				if (!porpFilterList.isEmpty()) {
					List<QFilter> propOnEntryFilterList = transFilterList(porpFilterList,
							x -> new QFilter(ENTRIES_PREFIX + E_PREFIX + addToEntryProp, x.getCP(), x.getValue()));
					filterList.addAll(propOnEntryFilterList);
				}

			}
		}

	}

	public static boolean isEntryRedundantFilterEnable() {
		// Defaults to true when the parameter is absent.
		boolean isEntryRedundantFilterEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.entryredundant.filter.enable", true);
		LOGGER.info("voucher_filter_enhance entry redundant filter enable:" + isEntryRedundantFilterEnable);
		return isEntryRedundantFilterEnable;
	}

	/**
	 * Keeps non-null, plain, single-field filters where the filter itself or at least one nest
	 * satisfies the condition.
	 */
	public static List<QFilter> getFilterMatchOrNestsAnyMatchFilterList(List<QFilter> filterList,
																		Predicate<QFilter> matchCondition) {
		return filterList.stream()
				.filter(Objects::nonNull)
				.filter(IS_SINGLE_Q_FILTER)
				.filter(VoucherQueryUtils::isSameFieldFilter)
				.filter(x -> VoucherQueryUtils.isFilterMatchOrNestsAnyMatch(x, matchCondition))
				.collect(Collectors.toList());
	}

	private static boolean isFilterMatchOrNestsAnyMatchFilterList(QFilter qFilter, Predicate<QFilter> matchCondition) {
		return !getFilterMatchOrNestsAnyMatchFilterList(Collections.singletonList(qFilter),
				matchCondition).isEmpty();
	}

	/**
	 * Keeps filters where the filter and every nest satisfy the condition, so mixed filters are
	 * not treated as a match.
	 */
	public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filterList,
																		 Predicate<QFilter> matchCondition) {
		return filterList.stream()
				.filter(f -> testFilterMatchAndNestsAllMatch(f, matchCondition))
				.collect(Collectors.toList());
	}

	/**
	 * The complement of the list above; null and complex filters fail the test and are therefore
	 * kept.
	 */
	public static List<QFilter> removeFilterMatchAndNestsAllMatchFilterList(List<QFilter> filterList,
																		 Predicate<QFilter> matchCondition) {
		return filterList.stream()
				.filter(x -> !testFilterMatchAndNestsAllMatch(x, matchCondition))
				.collect(Collectors.toList());
	}

	private static boolean testFilterMatchAndNestsAllMatch(QFilter filter, Predicate<QFilter> matchCondition) {
		return Objects.nonNull(filter) && IS_SINGLE_Q_FILTER.test(filter) && isSameFieldFilter(filter)
				&& VoucherQueryUtils.isFilterMatchAndNestsAllMatch(filter, matchCondition);
	}
	
	/**
	 * True when the filter and all nests share one main property. "entries.account.number = A or
	 * entries.account.id = 1" gives {"entries.account"} and true; "org = 1 and period = 2" gives
	 * false.
	 */
	private static boolean isSameFieldFilter(QFilter filter) {
		if (filter == null)	return false;
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		if (nests.isEmpty())	return true;
		Set<String> fieldSet = nests.stream()
								   .map(x -> getFilterMainProp(x.getFilter().getProperty()))
								   .collect(Collectors.toSet());
		fieldSet.add(getFilterMainProp(filter.getProperty()));
		return fieldSet.size() <= 1;
	}
	
	/**
	 * "entries.account.number" gives "entries.account", "org.id" gives "org", and "billno" gives
	 * "billno".
	 */
	private static String getFilterMainProp(String property) {
		String[] split = property.split(REGEX_POINT);
		if (property.startsWith(ENTRIES_PREFIX)) {
			return ENTRIES_PREFIX + split[1];
		} else {
			return split[0];
		}
	}
			

	private static boolean isFilterMatchOrNestsAnyMatch(QFilter filter, Predicate<QFilter> matchCondition) {
		if (matchCondition.test(filter)) {
			return true;
		}
		return filter.getNests(true)
				.stream()
				.anyMatch(x -> matchCondition.test(x.getFilter()));
	}

	/**
	 * Without nests only the filter's own test counts; with nests the filter and every nest must
	 * pass.
	 */
	private static boolean isFilterMatchAndNestsAllMatch(QFilter filter, Predicate<QFilter> matchCondition) {
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		// 若不存在嵌套直接返回主过滤结果，否则需要嵌套过滤结果和主过滤结果一致
		if (nests.isEmpty()) {
			return matchCondition.test(filter);
		}
		return matchCondition.test(filter) &&
				filter.getNests(true).stream().allMatch(x -> matchCondition.test(x.getFilter()));
	}

	/**
	 * Maps the filter, then maps each nest and chains it on with and or or in nest order. For
	 * example, A with nests "and B" and "or C" gives ((A' and B') or C'). The output has one
	 * filter per input.
	 */
	public static List<QFilter> transFilterList(List<QFilter> originalFilterList, UnaryOperator<QFilter> transFunc) {
		return originalFilterList.stream()
				.map(x -> {
					QFilter transFilter = transFunc.apply(x);
					List<QFilter.QFilterNest> nestList = x.getNests(true);
					if (!nestList.isEmpty()) {
						for (QFilter.QFilterNest nest : nestList) {
							QFilter nestFilter = nest.getFilter();
							QFilter transNestFilter = transFunc.apply(nestFilter);
							if (nest.isAnd()) {
								transFilter = transFilter.and(transNestFilter);
							} else {
								transFilter = transFilter.or(transNestFilter);
							}
						}
					}
					return transFilter;
				})
				.collect(Collectors.toList());
	}

	// endregion enhanceFilters

	public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBys, int top) {
		// Key queries never select entry fields, so enhancement runs with selectEntry false.
		QFilter[] enhanceFilters = enhanceFilters(filters, false);
		return QueryServiceHelper.queryPrimaryKeys(VoucherQueryUtils.class.getName(), "gl_voucher", enhanceFilters, orderBys, top);
	}

	/**
	 * 查询dataset
	 * 
	 * @deprecated 使用ormQueryDataSet(ORM orm,...)重载方法
	 */
	@SdkDeprecated
	public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
		// selectEntry is true when the select list or the ordering mentions an "entries." field.
		QFilter[] enhanceFilters = enhanceFilters(filters, isContainsEntrySelect(selectFields, orderBys));
		ORM orm = ORM.create();
		orm.hint().setUseInnerJoinOpt(false);
		// The account split runs only when both the query hint and the parameter allow it and no
		// ordering is requested, because merged batches cannot keep one order across batches.
		boolean splitByAccount = VoucherQueryHint.getOrCreate().isSplitByAccount() && BillParamService.enableAccountBatchQuery();
		if (splitByAccount && org.apache.commons.lang3.StringUtils.isEmpty(orderBys)) {
			DataSet ds = tryBatchQueryByAccFilters(orm,selectFields,enhanceFilters,top);
			if (ds != null) {
				return ds;
			}
		}
		return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, enhanceFilters, orderBys, top);
	}

	/**
	 * 如所有根filter中存在【会计科目】过滤，并且过滤的子项超过阈值，尝试分拆会计科目过滤值，然后dataset合并
	 */
	static Tuple<List<QFilter>, QFilter> splitAccountFilters(QFilter[] filters) {
		// Looks for a top-level leaf filter on exactly "entries.account" with operator in and a
		// collection value larger than the batch size. For example, 2500 ids with a size of 1000
		// give three filters of 1000, 1000 and 500 ids. Returns those filters and the original
		// one, or null when no split applies.
		Optional<QFilter> accountFilterOpt =
				Arrays.stream(filters).filter(x -> CollectionUtils.isEmpty(x.getNests(false))
						&& "entries.account".equals(x.getProperty())).findAny();
		if (accountFilterOpt.isPresent()) {
			int batchSize = getAccountIdBatchSize();
			QFilter accountFilter = accountFilterOpt.get();
			Object accountIds = accountFilter.getValue();
			if (accountFilter.getCP().equals("in") && accountIds instanceof Collection
					&& ((Collection<?>) accountIds).size() > batchSize) {
				List<QFilter> qFilters = Lists.partition(new ArrayList<>((Collection<?>)accountIds), batchSize).stream()
						.map(ids -> new QFilter("entries.account", "in", ids)).collect(Collectors.toList());
				return new Tuple<>(qFilters, accountFilter);
			}
		}
		return null;
	}
	
	static int getAccountIdBatchSize() {
		return BillParamService.getAccountIdBatchSize();
	}

	/**
	 * Returns null when no split applies or any step throws, and the caller then runs a single
	 * unsplit query.
	 */
	static DataSet tryBatchQueryByAccFilters(ORM orm, String selectFields,QFilter[] enhanceFilters,int top) {
		try {
			Tuple<List<QFilter>, QFilter> tuple = splitAccountFilters(enhanceFilters);
			if (tuple == null) {
				return null;
			}
			List<QFilter> oriFilters = new ArrayList<>(Arrays.asList(enhanceFilters));
			// Each batch query carries every other filter plus one batch filter instead of the
			// full account list.
			oriFilters.remove(tuple.item2);
			// The "1 != 1" query returns no rows and is used only for the row meta that the merge
			// needs.
			DataSet defaultDs = orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, QFilter.of("1 != 1").toArray(),
					"", top);
			// Iterators.transform is lazy, so each batch query is issued only as the merge pulls
			// it.
			Iterator<DataSet> batchDsItr = Iterators.transform(tuple.item1.iterator(), batchFilter -> {
				List<QFilter> dbFilters = new ArrayList<>(oriFilters);
				dbFilters.add(batchFilter);
				return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, dbFilters.toArray(new QFilter[0]),
						"", top);
			});
			DataSet vchDs;
			try {
				vchDs = DataSetHandler.merge("tryBatchQueryByAccFilters", defaultDs.getRowMeta(), batchDsItr);
			} finally {
				defaultDs.close();
			}
			// Each batch can return up to top rows, so the merged set is cut again; with top 100
			// and three batches, up to 300 rows are merged and 100 are kept.
			if (top > 0) {
				vchDs = vchDs.top(top);
			}
			return vchDs;
		} catch (Exception e) {
			LOGGER.error("tryBatchQueryByAccFilters error", e);
			return null;
		}
	}

	/**
	 * @deprecated 使用ormQueryDataSet(ORM orm,...)重载方法
	 */
	@SdkDeprecated
	public static DataSet ormQueryDataSet(IDataEntityType vchEntityType, String selectFields, QFilter[] filters, String orderBys, int top) {
		// Registers the given entity type for gl_voucher on a new ORM, disables the inner-join
		// option and delegates.
		ORM orm = ORM.create();
		orm.setDataEntityType("gl_voucher", vchEntityType);
		orm.hint().setUseInnerJoinOpt(false);
		
		return ormQueryDataSet(orm, selectFields, filters, orderBys, top);
	}
	
	public static DataSet ormQueryDataSet(ORM orm, String selectFields, QFilter[] filters, String orderBys, int top) {
		// Same flow as queryDataSet, but on the caller's ORM, whose inner-join option is switched
		// off here.
		QFilter[] enhanceFilters = enhanceFilters(filters, isContainsEntrySelect(selectFields, orderBys));
		orm.hint().setUseInnerJoinOpt(false);
		boolean splitByAccount = VoucherQueryHint.getOrCreate().isSplitByAccount() && BillParamService.enableAccountBatchQuery();
		if (splitByAccount && org.apache.commons.lang3.StringUtils.isEmpty(orderBys)) {
			DataSet ds = tryBatchQueryByAccFilters(orm,selectFields,enhanceFilters,top);
			if (ds != null) {
				return ds;
			}
		}
		return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, enhanceFilters, orderBys, top);
	}

	public static boolean exists(QFilter[] filters) {

		// An existence check needs no entry fields, so selectEntry is false.
		QFilter[] enhanceFilters = enhanceFilters(filters, false);
		return QueryServiceHelper.exists("gl_voucher", enhanceFilters);
	}

	private static boolean isContainsEntrySelect(String selectFields, String orderBys) {
		// && binds tighter than ||, so either a non-blank select or a non-blank order mentioning
		// "entries." is enough.
		return org.apache.commons.lang3.StringUtils.isNotBlank(selectFields) && selectFields.contains(ENTRIES_PREFIX)
				|| org.apache.commons.lang3.StringUtils.isNotBlank(orderBys) && orderBys.contains(ENTRIES_PREFIX);
	}

	/**
	 * For example, an 800-character filter is logged as its first 500 characters followed by
	 * "--ignore 300 chars -- ".
	 */
	private static final int FILTER_LEN_LIMIT = 500;

	public static String formatFilterAsString(Stream<QFilter> filterStream) {
		if (!DebugTrace.enable()) {
			return "Debug trace not enabled";
		}
		if (null == filterStream) {
			return "- null -";
		}

		// Null entries print as "null", and the filters are joined with " | ".
		return org.apache.commons.lang3.StringUtils.join(filterStream.map(x -> {
			if (null == x) {
				return "null";
			}
			String fullString = x.toString();
			return fullString.length() <= FILTER_LEN_LIMIT ? fullString :
					fullString.substring(0, FILTER_LEN_LIMIT) + String.format("--ignore %s chars -- ",
							fullString.length() - FILTER_LEN_LIMIT);
		}).collect(Collectors.toList()), " | ");
	}

	/**
	 * Matches org or org.id filters using = or in with a value that is neither null nor
	 * QEmptyValue, so the values can be read as concrete org ids.
	 */
	private static final Predicate<QFilter> ORG_ID_FILTER_PREDICATE = (f) ->
			("org".equalsIgnoreCase(f.getProperty())||"org.id".equalsIgnoreCase(f.getProperty())) && ("=".equalsIgnoreCase(f.getCP()) || "in".equalsIgnoreCase(f.getCP()))
					&& f.getValue() != null && !(f.getValue() instanceof QEmptyValue);

	/**
	 * Turns flex filters into assist-group ids in three phases: split the values by assist table,
	 * resolve non-id basedata properties to ids, then intersect the group ids per field. The limit
	 * is raised by one so the caller can detect overflow. When a flex field appears twice, its
	 * last entity wins.
	 */
	private static List<Object> buildFlexGroupIdList(List<FlexFilter> filters, int limitSize) {
		Map<String, List<QFilter>> flexFieldFilterMap = new HashMap<>(filters.size());
		Map<String, List<Object>> flexTxtValuesMap = new HashMap<>(filters.size());
		Map<String, List<Object>> flexBdValuesMap = new HashMap<>(filters.size());
		Map<String, String> flexEntityMap = filters.stream().collect(
				Collectors.toMap(FlexFilter::getFlexField, FlexFilter::getEntity, (oldVal, newVal) -> newVal));

		mergetFlexFilter(filters, flexTxtValuesMap, flexBdValuesMap, flexFieldFilterMap);
		queryBaseDataFillBdValues(flexBdValuesMap, flexFieldFilterMap, flexEntityMap);
		return queryFlexGroupIdList(flexBdValuesMap, flexTxtValuesMap, limitSize + 1);
	}

	/**
	 * Runs the same first two phases as buildFlexGroupIdList and returns each flex field's
	 * resolved values. A field present in both maps takes the basedata values, because they are
	 * put last.
	 */
	public static Map<String, Set<Object>> buildFlexIds(List<FlexFilter> filters) {
		Map<String, List<QFilter>> flexFieldFilterMap = new HashMap<>(filters.size());
		Map<String, List<Object>> flexTxtValuesMap = new HashMap<>(filters.size());
		Map<String, List<Object>> flexBdValuesMap = new HashMap<>(filters.size());
		Map<String, String> flexEntityMap = filters.stream().collect(
				Collectors.toMap(FlexFilter::getFlexField, FlexFilter::getEntity, (oldVal, newVal) -> newVal));

		mergetFlexFilter(filters, flexTxtValuesMap, flexBdValuesMap, flexFieldFilterMap);
		queryBaseDataFillBdValues(flexBdValuesMap, flexFieldFilterMap, flexEntityMap);
		Map<String,Set<Object>> flexIds = new HashMap<>(flexTxtValuesMap.size() + flexBdValuesMap.size());
		flexTxtValuesMap.forEach((k,v)->flexIds.put(k,new HashSet<>(v)));
		flexBdValuesMap.forEach((k,v)->flexIds.put(k,new HashSet<>(v)));
		return flexIds;
	}
	
	/**
	 * Text-assist values and basedata id values are collected directly. Filters on other basedata
	 * properties are grouped per flex field as filters on the referenced entity, to be resolved
	 * later.
	 */
	private static void mergetFlexFilter(List<FlexFilter> filters,
			Map<String, List<Object>> txtValuesMap, Map<String, List<Object>> bdValuesMap,
			Map<String, List<QFilter>> flexFieldFilterMap) {
		for (FlexFilter filter : filters) {
			String cp = filter.getSourceFilter().getCP();
			Object value = filter.getSourceFilter().getValue();
			List<Object> values = convertFilterValue(value);
			if (GL_ASSIST_TXT.equalsIgnoreCase(filter.getFlexEntity())) {
				collectFlexFilterValues(txtValuesMap, values, filter.getFlexField());
			} else if ("id".equalsIgnoreCase(filter.getFilterProp())) {
				collectFlexFilterValues(bdValuesMap, values, filter.getFlexField());
			} else {
				List<QFilter> qFilters = flexFieldFilterMap.computeIfAbsent(filter.getFlexField(), k -> new ArrayList<>(1));
				qFilters.add(new QFilter(filter.getFilterProp(), cp, value));
			}
		}
	}

	/**
	 * Each grouped field is resolved by one unlimited key query on its entity. The ids are then
	 * intersected with any id values already collected for that field.
	 */
	private static void queryBaseDataFillBdValues(Map<String, List<Object>> flexBdValuesMap,
			Map<String, List<QFilter>> flexFieldFilterMap, Map<String, String> flexEntityMap) {
		if (flexFieldFilterMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, List<QFilter>> entry : flexFieldFilterMap.entrySet()) {
			String flexField = entry.getKey();
			List<Object> entityPkValues =
					QueryServiceHelper.queryPrimaryKeys(flexEntityMap.get(flexField),
							entry.getValue().toArray(new QFilter[0]), null, -1);
			collectFlexFilterValues(flexBdValuesMap, entityPkValues, flexField);
		}
	}

	/**
	 * The first value list for a field is stored as a mutable copy, and later lists intersect it,
	 * so filters on one field are ANDed. For example {1, 2, 3} and then {2, 3, 4} leave {2, 3}.
	 */
	private static void collectFlexFilterValues(Map<String, List<Object>> flexFieldFilterValuesMap,
			List<Object> values,
			String flexField) {
		List<Object> filterValues = flexFieldFilterValuesMap.get(flexField);
		if (filterValues == null) {
			filterValues = new ArrayList<>(values);
			flexFieldFilterValuesMap.put(flexField, filterValues);
			return;
		}
		filterValues.retainAll(values);
	}

	/**
	 * Returns a list of the value's non-null elements, or a one-element list for a scalar, and a
	 * mutable empty list for null. Integer values are widened to Long, because Integer 5 and Long
	 * 5 are not equal and would otherwise fall out of retainAll and set intersections against Long
	 * ids.
	 */
	public static List<Object> convertFilterValue(Object value) {
		if (value == null)
			return new ArrayList<>(1);

		if (DebugTrace.enable()) {
			LOGGER.info("voucher_filter_enhance convertFilterValue value is:{}", DebugTraceHelper.toString(value));
		}

		if (value instanceof Collection) {
			return ((Collection<?>) value).stream()
					.filter(Objects::nonNull)
					.map(x -> {
						if (x instanceof Integer) {
							return Long.valueOf(x.toString());
						} else {
							return x;
						}
					})
					.collect(Collectors.toList());
		} else if (value.getClass().isArray()) {
			return Arrays.stream((Object[])value)
					.filter(Objects::nonNull)
					.map(x -> {
						if (x instanceof Integer) {
							return Long.valueOf(x.toString());
						} else {
							return x;
						}
					})
					.collect(Collectors.toList());
		} else {
			if (value instanceof Integer)
				return Collections.singletonList(Long.valueOf(value.toString()));

			return Collections.singletonList(value);
		}
	}

	/**
	 * The basedata chain is built first and the text chain joins onto it, so the ids returned
	 * satisfy every flex field. When both maps are empty the dataset is null and an empty list is
	 * returned.
	 */
	private static List<Object> queryFlexGroupIdList(Map<String, List<Object>> bdFlexValuesMap,
			Map<String, List<Object>> txtFlexValuesMap, int top) {
		try (DataSet bdDataSet = queryFlexDataSet(bdFlexValuesMap, null, GL_ASSIST_BD);
			 DataSet dataSet = queryFlexDataSet(txtFlexValuesMap, bdDataSet, GL_ASSIST_TXT)) {
			if (dataSet == null) {
				return Collections.emptyList();
			}
			try (DataSet topDataSet = dataSet.top(top)) {
				List<Object> flexGroupIdList = new ArrayList<>(top);
				for (Row row : topDataSet) {
					flexGroupIdList.add(row.getLong(HG));
				}
				return flexGroupIdList;
			}
		}
	}

	/**
	 * Each field's query returns the hg values whose assval is in that field's list. Each result
	 * is inner-joined on hg with the chain so far, starting from result, which leaves only groups
	 * matching every field.
	 */
	private static DataSet queryFlexDataSet(Map<String, List<Object>> flexValuesMap, DataSet result,
											String assistEntity) {
		for (List<Object> values : flexValuesMap.values()) {
			QFilter qFilter = new QFilter(ASSVAL, "in", values);
			DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), assistEntity, HG,
					qFilter.toArray(), HG);
			if (result == null) {
				result = dataSet;
			} else {
				result = result.join(dataSet, JoinType.INNER)
						.on(HG, HG)
						.select(new String[] {HG})
						.finish();
			}
		}
		return result;
	}

	/**
	 * A four-segment property such as "entries.assgrp_x.ent.number" gives field "x", the
	 * gl_assist_bd table, entity "ent" and property "number". A three-segment property ending in
	 * ".value" gives a gl_assist_txt filter on "value". The segment must split on "_" into exactly
	 * two parts; any other shape returns null.
	 */
	private static FlexFilter buildFlexFilter(QFilter sourceFilter) {
		String property = sourceFilter.getProperty();
		String[] pointSplit = property.split(REGEX_POINT);
		if (pointSplit.length == 4) {
			String[] split = pointSplit[1].split(REGEX);
			if (split.length == 2) {
				return new FlexFilter(split[1], sourceFilter, GL_ASSIST_BD, pointSplit[2], pointSplit[3]);
			}
		} else if (pointSplit.length == 3 && property.endsWith(POINT + "value")) {
			String[] split = pointSplit[1].split(REGEX);
			if (split.length == 2) {
				return new FlexFilter(split[1], sourceFilter, GL_ASSIST_TXT, GL_ASSIST_TXT, pointSplit[2]);
			}
		}
		return null;
	}

	public static List<FlexFilter> transFlexFilterList(List<QFilter> sourceFilterList) {
		return sourceFilterList.stream()
				.map(VoucherQueryUtils::buildFlexFilter)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Splits a comma-separated order into header and entry parts, keeping their relative order.
	 * For example "billno,entries.seq desc,bookeddate" gives ("billno,bookeddate", "entries.seq
	 * desc"), and a blank input gives two empty strings.
	 */
	public static Tuple<String, String> splitHeadAndEntryOrder(String orginalOrder) {
		if (org.apache.commons.lang3.StringUtils.isBlank(orginalOrder)) {
			return Tuple.create("", "");
		}
		String[] split = orginalOrder.split(",");
		Map<Boolean, List<String>> collect =
				Arrays.stream(split).collect(Collectors.groupingBy(x -> x.startsWith(ENTRIES_PREFIX)));
		List<String> headOrders = collect.get(false);
		List<String> entryOrders = collect.get(true);
		return Tuple.create(
				CollectionUtils.isNotEmpty(headOrders) ? String.join(",", headOrders) : "",
				CollectionUtils.isNotEmpty(entryOrders) ? String.join(",", entryOrders) : ""
		);
	}

	/**
	 * Collects the distinct org and period ids recorded for the accounts in the temporary-voucher
	 * index table and in the balance table. The result holds the org ids first and the period ids
	 * second, and an empty account set returns two empty sets without querying.
	 */
	public static Tuple<Set<Long>, Set<Long>> getBizPeroidAndOrgsByAccountId(Set<Long> accountIds, long orgId) {
		if (CollectionUtils.isEmpty(accountIds)) {
			return Tuple.create(Collections.emptySet(), Collections.emptySet());
		}
		Set<Long> periodIds = new HashSet<>();
		Set<Long> orgIds = new HashSet<>();

		SqlBuilder tempVoucherQuery = buildQuery("t_gl_tempvoucher_index", accountIds, orgId);

		try (DataSet voucherDataSet = DB.queryDataSet("queryTempVoucherIndex", DBRoute.of("fi"), tempVoucherQuery)) {
			collectData(voucherDataSet, periodIds, orgIds);
		}

		SqlBuilder balanceQuery = buildQuery("t_gl_balance", accountIds, orgId);
		try (DataSet balDataSet = DB.queryDataSet("queryBalance", DBRoute.of("fi"), balanceQuery)) {
			collectData(balDataSet, periodIds, orgIds);
		}

		return Tuple.create(orgIds, periodIds);
	}

	private static SqlBuilder buildQuery(String tableName, Set<Long> accountIds, long orgId) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT distinct forgid, fperiodid FROM ").append(tableName).append(" WHERE ");
		sqlBuilder.appendIn("faccountid", accountIds.toArray());
		// An orgId of 0 means no org restriction.
		if (orgId != 0) {
			sqlBuilder.append(" AND forgid = ?", orgId);
		}
		return sqlBuilder;
	}

	private static void collectData(DataSet dataSet, Set<Long> periodIds, Set<Long> orgIds) {
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			periodIds.add(row.getLong("fperiodid"));
			orgIds.add(row.getLong("forgid"));
		}
	}

	/**
	 * Intersects the ids of every org filter, so "org in (1, 2, 3)" and "org.id = 2" give {2}.
	 * Without an org filter it returns an empty mutable set, which enhanceAcountFilter treats as
	 * no org scope.
	 */
	public static Set<Long> getFilterOrgIds(List<QFilter> filters) {
		Set<Long> filterOrgIds = null;
		List<QFilter> orgIdFilters = getFilterMatchAndNestsAllMatchFilterList(filters, ORG_ID_FILTER_PREDICATE);
		for (QFilter orgIdFilter : orgIdFilters) {
			Set<Long> orgIds = convertFilterValue(orgIdFilter.getValue())
					.stream()
					.filter(Objects::nonNull)
					.map(x -> Long.valueOf(x.toString()))
					.collect(Collectors.toSet());
			if (filterOrgIds == null) {
				filterOrgIds = orgIds;
			} else {
				filterOrgIds.retainAll(orgIds);
			}
		}
		if (filterOrgIds == null) {
			filterOrgIds = new HashSet<>(2);
		}
		return filterOrgIds;
	}
	
	/**
	 * A flex filter parsed by buildFlexFilter: the field name after "_", the source filter that
	 * supplies the operator and value, the assist table, the entity to query, and the property on
	 * that entity.
	 */
	public static class FlexFilter {
		private final String flexField;
		private final QFilter sourceFilter;
		private final String flexEntity;
		private final String entity;
		private final String filterProp;

		public FlexFilter(String flexField, QFilter sourceFilter, String flexEntity, String entity, String filterProp) {
			this.flexField = flexField;
			this.sourceFilter = sourceFilter;
			this.flexEntity = flexEntity;
			this.entity = entity;
			this.filterProp = filterProp;
		}

		public String getFlexField() {
			return flexField;
		}

		public QFilter getSourceFilter() {
			return sourceFilter;
		}

		public String getFlexEntity() {
			return flexEntity;
		}

		public String getEntity() {
			return entity;
		}

		public String getFilterProp() {
			return filterProp;
		}
	}
}
