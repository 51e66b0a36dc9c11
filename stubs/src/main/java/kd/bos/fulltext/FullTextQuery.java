// Stand-in for the platform's full-text query: evaluates FTFilters (all must hold) on the documents of one in-memory index.
package kd.bos.fulltext;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FullTextQuery {
    private final String indexName;

    FullTextQuery(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Matching documents, ordered by sortFields ("field" or "field desc"), from start, at most size of them (size < 0: all).
     * Each hit carries the selected fields (all fields when selectFields is null or empty; "id" defaults to the primary key).
     */
    public List<FTHit> query(String[] selectFields, FTFilter[] filters, String[] sortFields, int start, int size) {
        List<Map.Entry<String, Map<String, Object>>> found = find(filters);
        if (sortFields != null) {
            Comparator<Map.Entry<String, Map<String, Object>>> cmp = null;
            for (String s : sortFields) {
                String[] parts = s.trim().split("\\s+");
                final String field = parts[0];
                Comparator<Map.Entry<String, Map<String, Object>>> c = (a, b) -> compareNullable(a.getValue().get(field), b.getValue().get(field));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (cmp != null) {
                found.sort(cmp);
            }
        }
        List<FTHit> hits = new ArrayList<>();
        for (int i = Math.max(start, 0); i < found.size() && (size < 0 || hits.size() < size); i++) {
            Map<String, Object> doc = found.get(i).getValue();
            Map<String, Object> values = new LinkedHashMap<>();
            if (selectFields == null || selectFields.length == 0) {
                values.putAll(doc);
            } else {
                for (String f : selectFields) {
                    values.put(f, doc.containsKey(f) || !"id".equals(f) ? doc.get(f) : found.get(i).getKey());
                }
            }
            hits.add(new FTHit(found.get(i).getKey(), values));
        }
        return hits;
    }

    private List<Map.Entry<String, Map<String, Object>>> find(FTFilter[] filters) {
        List<Map.Entry<String, Map<String, Object>>> result = new ArrayList<>();
        Map<String, Map<String, Object>> docs = FullTextFactory.index(indexName, false);
        if (docs == null) {
            return result;
        }
        synchronized (docs) {
            for (Map.Entry<String, Map<String, Object>> en : docs.entrySet()) {
                if (matchesAll(en.getValue(), filters)) {
                    result.add(new AbstractMap.SimpleImmutableEntry<>(en.getKey(), en.getValue()));
                }
            }
        }
        return result;
    }

    private static boolean matchesAll(Map<String, Object> doc, FTFilter[] filters) {
        if (filters != null) {
            for (FTFilter f : filters) {
                if (!matches(doc, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(Map<String, Object> doc, FTFilter f) {
        FTValue v = f.getValue();
        List<Object> docValues = docValues(doc.get(f.getProperty()), v);
        if (f.getCompare() == FTCompare.NOTNULL) {
            return !docValues.isEmpty();
        }
        for (Object d : docValues) {
            for (Object x : v.getValues()) {
                if (x != null && test(f.getCompare(), v.getDataType(), d, x)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The document's non-null values for the filter: a language value reads that language's text,
    // a pinyin value the pinyin variant, a normal value every variant or element.
    private static List<Object> docValues(Object raw, FTValue v) {
        List<Object> out = new ArrayList<>();
        if (raw instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) raw;
            if (v.isLang()) {
                add(out, m.get(v.getLang()));
            } else if (v.isPinyin()) {
                add(out, m.get(FTValue.PINYIN));
            } else {
                for (Object o : m.values()) {
                    add(out, o);
                }
            }
        } else if (!v.isPinyin()) {
            add(out, raw);
        }
        return out;
    }

    private static void add(List<Object> out, Object o) {
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                add(out, e);
            }
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                add(out, e);
            }
        } else if (o != null) {
            out.add(o);
        }
    }

    private static boolean test(FTCompare cp, FTDataType type, Object doc, Object value) {
        switch (cp) {
            case EQ:
            case IN:
                return compare(type, doc, value) == 0;
            case GT:
                return compare(type, doc, value) > 0;
            case LT:
                return compare(type, doc, value) < 0;
            case MATCH: {
                String text = lower(doc);
                for (String term : lower(value).trim().split("\\s+")) {
                    if (!term.isEmpty() && text.contains(term)) {
                        return true;
                    }
                }
                return false;
            }
            case MATCH_PHRASE:
                return lower(doc).contains(lower(value));
            case WILDCARD:
                return wildcard(lower(value)).matcher(lower(doc)).matches();
            default:
                return false;
        }
    }

    private static int compare(FTDataType type, Object a, Object b) {
        if (type != FTDataType.STRING && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(FTDataType.LONG, a, b);
    }

    private static boolean isNumber(Object o) {
        return o instanceof Number || (o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    private static String lower(Object o) {
        return o.toString().toLowerCase(Locale.ROOT);
    }

    private static Pattern wildcard(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }
}
