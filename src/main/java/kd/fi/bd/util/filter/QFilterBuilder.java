/*
 * An AND-list of QFilters that is built step by step (add, clear, chained) and handed to queries as
 * an array. Its static helpers work on filter lists: modifyFilters visits the top-level filters on
 * given properties and replaces or drops them, collectFilterInfos reads the single conditions on
 * given properties together with the position of the top-level filter they belong to,
 * mergeDuplicateFilters drops repeated filters, and getVoidFilter gives a filter no row meets.
 * Property names match without regard to case unless a caller asks otherwise.
 */
package kd.fi.bd.util.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final List<QFilter> filters;

    public QFilterBuilder() {
        this.filters = new ArrayList<>(8);
    }

    /**
     * Starts with the given filters (nulls left out); the list itself is not kept.
     */
    public QFilterBuilder(Collection<QFilter> filters) {
        this();
        addAll(filters);
    }

    public QFilterBuilder(String property, String cp, Object value) {
        this();
        add(property, cp, value);
    }

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder(property, cp, value);
    }

    public static QFilterBuilder create(QFilter... filters) {
        return new QFilterBuilder(filters == null ? Collections.<QFilter>emptyList() : Arrays.asList(filters));
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /**
     * Adds the filter; a null filter (for example a missing base-data filter) is left out.
     */
    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder addAll(Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                add(filter);
            }
        }
        return this;
    }

    public QFilterBuilder clear() {
        filters.clear();
        return this;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    /**
     * The builder's own list, so changes to it change the builder.
     */
    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    /**
     * Joins the given head filter (when not null) and copies of the builder's filters into one
     * filter with "and"; null when there is nothing to join. The builder keeps its filters.
     */
    public QFilter pack(QFilter head) {
        QFilter packed = head;
        for (QFilter filter : filters) {
            packed = packed == null ? filter.copy() : packed.and(filter.copy());
        }
        return packed;
    }

    /**
     * Passes each single condition of the builder's filters on one of the properties to the
     * consumer, with the position of its top-level filter; see the static form.
     */
    public void collectFilterInfos(BiConsumer<QFilter, Integer> consumer, String... properties) {
        collectFilterInfos(filters, consumer, properties);
    }

    /**
     * Passes each single condition on one of the properties (any case) to the consumer together
     * with the position, in the given collection, of the top-level filter it belongs to. A
     * top-level filter is split into its conditions when they are joined only by "and"; a filter
     * that holds an "or" is not read at all, because none of its conditions holds on its own.
     */
    public static void collectFilterInfos(Collection<QFilter> srcFilters, BiConsumer<QFilter, Integer> consumer, String... properties) {
        if (srcFilters == null || consumer == null) {
            return;
        }
        FilterNameMatcher matcher = new PropertyNameMatcher(properties);
        int index = 0;
        for (QFilter filter : srcFilters) {
            if (filter != null) {
                QFilter[] conditions = filter.recombine();
                boolean andOnly = Arrays.stream(conditions)
                        .allMatch(condition -> condition.getNests(false).stream().allMatch(QFilter.QFilterNest::isAnd));
                if (andOnly) {
                    for (QFilter condition : conditions) {
                        if (matcher.match(condition.getProperty(), false)) {
                            consumer.accept(condition, index);
                        }
                    }
                }
            }
            index++;
        }
    }

    /**
     * modifyFilters with property names matched in any case.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, Function<QFilter, QFilter> modifier, String... properties) {
        return modifyFilters(srcFilters, false, modifier, properties);
    }

    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, boolean caseSensitive, Function<QFilter, QFilter> modifier, String... properties) {
        return modifyFilters(srcFilters, caseSensitive, modifier, new PropertyNameMatcher(properties));
    }

    /**
     * A new builder with the source filters in their order, where each top-level filter whose
     * property the matcher accepts is replaced by what the modifier returns for it (left out when
     * that is null). Other filters are taken as they are; nulls are left out. The source collection
     * is not changed.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, boolean caseSensitive, Function<QFilter, QFilter> modifier, FilterNameMatcher matcher) {
        QFilterBuilder builder = new QFilterBuilder();
        if (srcFilters == null) {
            return builder;
        }
        for (QFilter filter : new ArrayList<>(srcFilters)) {
            if (filter == null) {
                continue;
            }
            if (matcher.match(filter.getProperty(), caseSensitive)) {
                builder.add(modifier.apply(filter));
            } else {
                builder.add(filter);
            }
        }
        return builder;
    }

    /**
     * The filters without nulls and without repeats (same text), each kept at its first place.
     */
    public static List<QFilter> mergeDuplicateFilters(List<QFilter> srcFilters) {
        Map<String, QFilter> distinct = new LinkedHashMap<>(srcFilters == null ? 0 : srcFilters.size() * 2);
        if (srcFilters != null) {
            for (QFilter filter : srcFilters) {
                if (filter != null) {
                    distinct.putIfAbsent(filter.toString(), filter);
                }
            }
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * One line per filter with its position, for logs.
     */
    public static String dumpQFilters(Collection<QFilter> srcFilters) {
        if (srcFilters == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("QFilters(").append(srcFilters.size()).append("):");
        int i = 0;
        for (QFilter filter : srcFilters) {
            sb.append("\n\t[").append(i++).append("] ").append(filter);
        }
        return sb.toString();
    }

    /**
     * A filter that no row meets ("1 != 1").
     */
    public static QFilter getVoidFilter() {
        return QFilter.of("1 != 1");
    }

    /**
     * Gives the consumer each value held in a filter value: the elements of a collection or an
     * array (nested ones too), or the value itself; nulls are skipped.
     */
    public static void parseContainerValues(Object value, Consumer<Object> consumer) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                parseContainerValues(item, consumer);
            }
        } else if (value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                parseContainerValues(java.lang.reflect.Array.get(value, i), consumer);
            }
        } else {
            consumer.accept(value);
        }
    }

    /**
     * "(?,?,?)" for 3: the parameter list of an SQL "in".
     */
    public static String buildSQLParamHolder(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return "QFilterBuilder" + filters;
    }

    /**
     * Decides whether a filter property is one a helper should visit.
     */
    public interface FilterNameMatcher {
        boolean match(String property, boolean caseSensitive);
    }

    /**
     * Accepts the listed property names.
     */
    public static class PropertyNameMatcher implements FilterNameMatcher {

        private final Set<String> names = new HashSet<>(8);

        private final Set<String> lowerNames = new HashSet<>(8);

        public PropertyNameMatcher(String... names) {
            if (names != null) {
                for (String name : names) {
                    if (name != null) {
                        this.names.add(name);
                        this.lowerNames.add(name.toLowerCase());
                    }
                }
            }
        }

        @Override
        public boolean match(String property, boolean caseSensitive) {
            if (property == null) {
                return false;
            }
            return caseSensitive ? names.contains(property) : lowerNames.contains(property.toLowerCase());
        }
    }

    /**
     * Accepts the properties the whole regular expression matches, and keeps the match of the last
     * accepted property so that a modifier can read its groups through getMatchCacheResult.
     */
    public static class RegexFilterNameMatcher implements FilterNameMatcher {

        private final String regex;

        private Pattern pattern;

        private Pattern ignoreCasePattern;

        private Matcher matchCacheResult;

        public RegexFilterNameMatcher(String regex) {
            this.regex = Objects.requireNonNull(regex);
        }

        @Override
        public boolean match(String property, boolean caseSensitive) {
            if (property == null) {
                return false;
            }
            Matcher matcher = getPattern(caseSensitive).matcher(property);
            if (matcher.matches()) {
                matchCacheResult = matcher;
                return true;
            }
            return false;
        }

        public Matcher getMatchCacheResult() {
            return matchCacheResult;
        }

        private Pattern getPattern(boolean caseSensitive) {
            if (caseSensitive) {
                if (pattern == null) {
                    pattern = Pattern.compile(regex);
                }
                return pattern;
            }
            if (ignoreCasePattern == null) {
                ignoreCasePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            }
            return ignoreCasePattern;
        }
    }
}
