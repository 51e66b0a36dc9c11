// Stand-in for the platform's ORM (internal part): the in-memory entity store (DynamicObjects per entity name) and its query engine.
// fromMap turns whole numbers into Long and strings written "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" into java.util.Date;
// other values are kept as given.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * Rows live in process memory rather than a database, in static maps keyed by lower-cased entity
 * name and then by the id key from key(). They are filled from, and mirrored to, TableEntities
 * when the entity maps to a table. Writes go through save, put and remove, and reads through find,
 * all, select and query, which walk the map in insertion order and evaluate QFilters in Java.
 * Transactions are imitated by an undo log per TX connection, which is replayed newest first on
 * rollback.
 */
public final class EntityStore {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new ConcurrentHashMap<>();

    private static final ThreadLocal<Map<QFilter, JoinSql>> JOINS = new ThreadLocal<>();
    private static final Map<Object, List<Runnable>> UNDO = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    // Inside a transaction, remembers how to put the row back should the transaction roll back.
    private static void recordUndo(String entity, Object key, DynamicObject previous) {
        // Outside a transaction nothing is logged, so a save or remove made there cannot be rolled
        // back.
        if (!TX.inTransaction()) {
            return;
        }
        Object tx = TX.currentConnection();
        List<Runnable> log = UNDO.get(tx);
        if (log == null) {
            List<Runnable> newLog = new ArrayList<>();
            UNDO.put(tx, newLog);
            // The completion hook is registered once per connection. A commit drops the log, and a
            // rollback runs its steps newest first, so a row saved twice goes back to its state
            // before the first save.
            TX.onCompletion(committed -> {
                UNDO.remove(tx);
                if (!committed) {
                    synchronized (EntityStore.class) {
                        for (int i = newLog.size() - 1; i >= 0; i--) {
                            newLog.get(i).run();
                        }
                    }
                }
            });
            log = newLog;
        }
        log.add(() -> {
            if (previous == null) {
                rows(entity).remove(key);
            } else {
                rows(entity).put(key, previous);
            }
        });
    }

    // ---------------------------------------------------------------- store API (host and tests)

    public static synchronized void clear() {
        TYPES.clear();
        ROWS.clear();
        kd.bos.orm.datamanager.DataEntityCacheManager.clearAll();
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity.toLowerCase(), MainEntityType::new);
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> m = ROWS.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
        String table = TableEntities.tableOf(entity);
        if (table != null) {
            TableEntities.pull(entity, table, m);
        }
        return m;
    }

    // Stores the object as given under its id (a new id is given when it has none).
    public static synchronized void put(String entity, DynamicObject obj) {
        Object id = obj.get("id");
        if (isEmptyId(id)) {
            id = newId();
            obj.set("id", id);
        }
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().clearDirty();
        rows(entity).put(key(id), obj);
        String table = TableEntities.tableOf(entity);
        if (table != null) {
            TableEntities.push(table, obj);
        }
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(rows(entity).values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        return rows(entity).get(key(Values.idOf(id)));
    }

    public static synchronized boolean remove(String entity, Object id) {
        Object k = key(Values.idOf(id));
        DynamicObject old = rows(entity).remove(k);
        String table = TableEntities.tableOf(entity);
        if (old != null && table != null) {
            TableEntities.delete(table, k);
        }
        if (old != null) {
            recordUndo(entity, k, old);
        }
        return old != null;
    }

    // A row from plain values: nested maps become references (of the entity named by "_entity", else unnamed),
    // lists of maps become entry collections; other values are kept as given.
    public static DynamicObject fromMap(String entity, Map<String, Object> row) {
        return fromMap(type(entity), row);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(DynamicObjectType t, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(t);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if ("_entity".equals(name)) {
                continue;
            }
            if (v instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) v;
                Object ent = m.get("_entity");
                if (ent == null && isLocaleMap(m)) {
                    obj.set(name, new OrmLocaleValue((Map<String, String>) (Map<?, ?>) m));
                    continue;
                }
                DynamicObjectType rt = ent == null ? new DynamicObjectType() : type(ent.toString());
                obj.set(name, fromMap(rt, m));
            } else if (v instanceof List && isListOfMaps((List<?>) v)) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                for (Object item : (List<?>) v) {
                    DynamicObject entry = fromMap(coll.getDynamicObjectType(), (Map<String, Object>) item);
                    entry.setParent(obj);
                    entry.getDataEntityState().setFromDatabase(true);
                    coll.add(entry);
                }
                obj.set(name, coll);
            } else {
                obj.set(name, plainInput(v));
            }
        }
        obj.getDataEntityState().clearDirty();
        return obj;
    }

    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private static Object plainInput(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && DATE_TEXT.matcher((String) v).matches()) {
            return Values.toDate(v);
        }
        return v;
    }

    private static boolean isLocaleMap(Map<String, Object> m) {
        if (m.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!e.getKey().matches("[a-z]{2}_[A-Z]{2}") || !(e.getValue() instanceof String)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isListOfMaps(List<?> list) {
        for (Object o : list) {
            if (!(o instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    // The object as plain values: references become maps of their own values, entries lists of maps, dates "yyyy-MM-dd HH:mm:ss".
    public static Map<String, Object> toMap(DynamicObject obj) {
        return toMap(obj, new HashSet<>());
    }

    private static Map<String, Object> toMap(DynamicObject obj, Set<DynamicObject> seen) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!seen.add(obj)) {
            m.put("id", obj.getPkValue());
            return m;
        }
        for (Map.Entry<String, Object> e : obj.valueMap().entrySet()) {
            m.put(e.getKey(), plainValue(e.getValue(), seen));
        }
        seen.remove(obj);
        return m;
    }

    private static Object plainValue(Object v, Set<DynamicObject> seen) {
        if (v instanceof DynamicObject) {
            return toMap((DynamicObject) v, seen);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                list.add(toMap(o, seen));
            }
            return list;
        }
        if (v instanceof LocaleString) {
            return new LinkedHashMap<>((LocaleString) v);
        }
        if (v instanceof Date) {
            String text = Values.toStr(v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return v;
    }

    // A reference holding only some values (say just its id) stands for the stored row: when it lacks the named
    // property, the stored row of its entity with the same id is used instead.
    public static DynamicObject fill(DynamicObject ref, String prop) {
        String entity = ref.getDynamicObjectType().getName();
        if (entity == null) {
            return ref;
        }
        int dot = prop.indexOf('.');
        String head = dot > 0 ? prop.substring(0, dot) : prop;
        DynamicProperty p = ref.getDynamicObjectType().getProperty(head);
        if (p != null && ref.valueMap().containsKey(p.getName())) {
            return ref;
        }
        if (p == null && head.endsWith("_id")) {
            return ref;
        }
        return stored(ref);
    }

    // The stored row of the reference's entity with the reference's id, or the reference itself.
    public static DynamicObject stored(DynamicObject ref) {
        String entity = ref.getDynamicObjectType().getName();
        DynamicObject stored = entity == null ? null : find(entity, ref.valueMap().get("id"));
        return stored == null ? ref : stored;
    }

    // ---------------------------------------------------------------- ids and copies

    public static long newId() {
        return newIds(1)[0];
    }

    public static long[] newIds(int count) {
        return kd.bos.servicehelper.DBServiceHelper.genLongIds("t_entity_store", count);
    }

    public static boolean isEmptyId(Object id) {
        id = Values.idOf(id);
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    // Lookup key of an id: numbers (and numeric strings) as Long, other strings as they are.
    public static Object key(Object id) {
        // Example: 42, 42L and "42" all give 42L and so find the same row, while "abc" or a
        // 19-digit string stays a String.
        id = Values.idOf(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    // A deep copy: values and entries copied, references shared, state marked as loaded.
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, src.getDynamicObjectType(), false);
    }

    // narrow: keep only the values the target type has a property for.
    private static DynamicObject copy(DynamicObject src, DynamicObjectType targetType, boolean narrow) {
        DynamicObject c = new DynamicObject(targetType);
        for (Map.Entry<String, Object> e : src.valueMap().entrySet()) {
            if (narrow && targetType.getProperty(e.getKey()) == null) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection sc = (DynamicObjectCollection) v;
                DynamicObjectCollection cc = new DynamicObjectCollection(sc.getDynamicObjectType(), c);
                for (DynamicObject row : sc) {
                    DynamicObject rc = copy(row);
                    rc.setParent(c);
                    cc.add(rc);
                }
                v = cc;
            } else if (v instanceof OrmLocaleValue) {
                v = new OrmLocaleValue((OrmLocaleValue) v);
            } else if (v instanceof LocaleString) {
                v = new LocaleString((LocaleString) v);
            }
            c.set(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(true);
        c.getDataEntityState().clearDirty();
        return c;
    }

    // Copy restricted to the properties of the given type (used by loads with a narrowed type).
    public static DynamicObject copyAs(DynamicObject src, DynamicObjectType type) {
        return copy(src, type, true);
    }

    // ---------------------------------------------------------------- save / delete

    // Stores copies of the objects; ids are given to the objects (and their entry rows) that have none.
    public static synchronized DynamicObject[] save(String entity, DynamicObject[] objs) {
        // Later changes to the caller's object do not reach the store until it is saved again. The
        // caller's object does get its ids, entry seq numbers (1, 2, 3 by position for rows whose
        // seq is 0), and a loaded, clean state.
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            String ent = entity != null ? entity : o.getDynamicObjectType().getName();
            if (ent == null) {
                throw new IllegalArgumentException("save: entity unknown for " + o);
            }
            if (isEmptyId(o.get("id"))) {
                o.set("id", newId());
            }
            giveEntryIds(o);
            Map<Object, DynamicObject> m = rows(ent);
            Object k = key(o.get("id"));
            DynamicObject existing = m.get(k);
            DynamicObject stored;
            // Example: an object loaded with a type of 3 properties and saved over a stored row of
            // 10 keeps the other 7 stored values.
            if (existing != null && o.getDynamicObjectType() != existing.getDynamicObjectType()
                && o.getDynamicObjectType().getProperties().size() < existing.getDynamicObjectType().getProperties().size()) {
                // a narrowed object (loaded with a sub type) updates only its own properties
                stored = copy(existing);
                for (Map.Entry<String, Object> e : copy(o).valueMap().entrySet()) {
                    stored.set(e.getKey(), e.getValue());
                }
            } else {
                stored = copy(o, ent.equalsIgnoreCase(String.valueOf(o.getDynamicObjectType().getName()))
                    ? o.getDynamicObjectType() : type(ent), false);
            }
            stored.getDataEntityState().clearDirty();
            recordUndo(ent, k, m.put(k, stored));
            String table = TableEntities.tableOf(ent);
            if (table != null) {
                TableEntities.push(table, stored);
            }
            markSaved(o);
        }
        return objs;
    }

    private static void giveEntryIds(DynamicObject o) {
        for (Object v : new ArrayList<>(o.valueMap().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isEmptyId(row.get("id"))) {
                        row.set("id", newId());
                    }
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    giveEntryIds(row);
                }
            }
        }
    }

    private static void markSaved(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().clearDirty();
        for (Object v : o.valueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markSaved(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hit = select(entity, filters);
        for (DynamicObject o : hit) {
            remove(entity, o.get("id"));
        }
        return hit.size();
    }

    // ---------------------------------------------------------------- selection and queries

    // The stored objects (live, not copies) that every filter matches, in store order.
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        JOINS.set(new HashMap<>());
        try {
            for (DynamicObject o : rows(entity).values()) {
                if (matchesAll(entity, o, filters, new HashMap<>())) {
                    out.add(o);
                }
            }
        } finally {
            JOINS.remove();
        }
        return out;
    }

    public static final class Result {
        public final String[] names;
        public final List<Object[]> rows;

        Result(String[] names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    private static final class Col {
        final String expr;
        final String name;

        Col(String expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    private static List<Col> parseSelect(String selectFields) {
        List<Col> cols = new ArrayList<>();
        if (selectFields == null) {
            return cols;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] ea = Expr.splitAlias(s);
            cols.add(new Col(ea[0], ea[1] != null ? ea[1] : ea[0]));
        }
        return cols;
    }

    // Flat rows named by the selection; a selection through an entry gives one row per entry row.
    public static synchronized Result query(String entity, String selectFields, QFilter[] filters, String orderBy,
        int top, boolean distinct) {
        // Steps run as filter, sort, distinct, then top, so distinct and top apply to sorted rows;
        // a selection of exactly "*" expands to every property of the type that is not an entry.
        List<Col> cols = parseSelect(selectFields);
        if (cols.size() == 1 && "*".equals(cols.get(0).expr)) {
            cols.clear();
            for (IDataEntityProperty p : type(entity).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    cols.add(new Col(p.getName(), p.getName()));
                }
            }
        }
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).name;
        }
        List<String[]> orders = parseOrder(orderBy);
        Set<String> entries = new LinkedHashSet<>();
        MainEntityType t = type(entity);
        for (Col c : cols) {
            addEntry(t, c.expr, entries);
        }
        for (String[] o : orders) {
            addEntry(t, o[0], entries);
        }
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        JOINS.set(new HashMap<>());
        try {
            for (DynamicObject o : rows(entity).values()) {
                // Example: a row whose named entry has 3 rows yields 3 candidate rows, each
                // filtered separately, while an empty entry yields one row with the entry's
                // columns null.
                for (Map<String, DynamicObject> binding : bindings(o, new ArrayList<>(entries))) {
                    if (!matchesAll(entity, o, filters, binding)) {
                        continue;
                    }
                    Object[] row = new Object[cols.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = first(resolve(o, binding, cols.get(i).expr));
                    }
                    Object[] sk = new Object[orders.size()];
                    for (int i = 0; i < sk.length; i++) {
                        int col = indexOf(names, orders.get(i)[0]);
                        sk[i] = col >= 0 ? row[col] : first(resolve(o, binding, orders.get(i)[0]));
                    }
                    rows.add(row);
                    sortKeys.add(sk);
                }
            }
        } finally {
            JOINS.remove();
        }
        if (!orders.isEmpty()) {
            Integer[] idx = new Integer[rows.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            Arrays.sort(idx, (a, b) -> {
                for (int i = 0; i < orders.size(); i++) {
                    int c = Values.compare(sortKeys.get(a)[i], sortKeys.get(b)[i]);
                    if (c != 0) {
                        return "desc".equals(orders.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (Integer i : idx) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        if (distinct) {
            Set<List<Object>> seen = new HashSet<>();
            List<Object[]> unique = new ArrayList<>();
            for (Object[] r : rows) {
                if (seen.add(MemDataSet.key(r))) {
                    unique.add(r);
                }
            }
            rows = unique;
        }
        // A negative top means no limit, and top 0 gives no rows.
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new Result(names, rows);
    }

    private static int indexOf(String[] names, String n) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(n)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            out.add(new String[] {p[0], p.length > 1 ? p[1].toLowerCase() : "asc"});
        }
        return out;
    }

    private static void addEntry(DynamicObjectType t, String path, Set<String> entries) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        DynamicProperty p = t.getProperty(head);
        if (p instanceof EntryProp && t.getProperty(path) == null) {
            entries.add(p.getName().toLowerCase());
        }
    }

    // Every combination of one row per named entry (an empty entry gives one binding without a row, like a left join).
    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, List<String> entries) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String e : entries) {
            Object v = o.get(e);
            List<DynamicObject> rowsOf = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                : new ArrayList<>();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                if (rowsOf.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(e, null);
                    next.add(nb);
                }
                for (DynamicObject r : rowsOf) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(e, r);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    // All values a path can take on the object: one per entry row when it passes an unbound entry; [null] when absent.
    static List<Object> resolve(DynamicObject o, Map<String, DynamicObject> binding, String path) {
        String[] segs = path.split("\\.");
        List<Object> out = new ArrayList<>();
        String head = segs[0].toLowerCase();
        if (binding.containsKey(head) && segs.length > 1) {
            walk(binding.get(head), segs, 1, out);
        } else if (binding.containsKey(head)) {
            DynamicObject r = binding.get(head);
            out.add(r == null ? null : leaf(r));
        } else {
            walk(o, segs, 0, out);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length) {
            out.add(leaf(cur));
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = i == 0 ? (DynamicObject) cur : fill((DynamicObject) cur, segs[i]);
        String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
        if (i < segs.length - 1 && d.getDynamicObjectType().getProperty(rest) != null) {
            out.add(leaf(d.get(rest)));
            return;
        }
        String seg = segs[i];
        Object v = d.get(seg);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            if (c.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : c) {
                walk(r, segs, i + 1, out);
            }
            return;
        }
        if (v != null && !(v instanceof DynamicObject) && i < segs.length - 1) {
            if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                out.add(v);
                return;
            }
            DynamicObject ref = d.getDynamicObject(seg);
            walk(ref, segs, i + 1, out);
            return;
        }
        walk(v, segs, i + 1, out);
    }

    private static Object leaf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    // ---------------------------------------------------------------- filter evaluation

    private static boolean matchesAll(String entity, DynamicObject o, QFilter[] filters, Map<String, DynamicObject> b) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !matches(entity, o, f, b)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(String entity, DynamicObject o, QFilter f, Map<String, DynamicObject> binding) {
        boolean r = matchesAtom(entity, o, f, binding);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if (n.isAnd()) {
                r = r && matches(entity, o, n.getFilter(), binding);
            } else {
                r = r || matches(entity, o, n.getFilter(), binding);
            }
        }
        return r;
    }

    private static boolean matchesAtom(String entity, DynamicObject o, QFilter f, Map<String, DynamicObject> binding) {
        String cp = f.getCP();
        if (f.isJoinSQLFilter()) {
            Map<QFilter, JoinSql> cache = JOINS.get();
            JoinSql j = cache == null ? JoinSql.evaluate(f) : cache.computeIfAbsent(f, JoinSql::evaluate);
            Object v = o.get(j.property);
            return v != null && j.keys.contains(key(v));
        }
        // A numeric property is a constant, so a filter such as "1" = 1 is compared as numbers
        // without reading the row.
        if (f.getProperty() != null && f.getProperty().matches("-?[\\d.]+")) {
            return test(new BigDecimal(f.getProperty()), cp, f.getValue());
        }
        // A path through an unbound entry gives several values, and the filter holds when any one
        // of them passes.
        for (Object v : resolve(o, binding, f.getProperty())) {
            if (test(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> listOf(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(Array.get(value, i));
            }
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    // A value a row never set equals its column's default: false, zero, "" or "0" (so "isdeleted = false" finds rows without it).
    private static boolean isDefault(Object value) {
        Object v = Values.idOf(value);
        if (v instanceof Boolean) {
            return !((Boolean) v);
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0;
        }
        String text = v == null ? null : v.toString().trim();
        return "".equals(text) || "0".equals(text);
    }

    private static boolean isNullish(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    static boolean test(Object v, String cp, Object value) {
        if (value instanceof QEmptyValue) {
            value = null;
        }
        switch (cp) {
            case "=":
                // A never-set value matches "= 0" or "= false", unlike SQL, where a NULL column
                // never satisfies =; a null or empty filter value matches nothing.
                return value != null && (v == null ? isDefault(value) : Values.eq(v, value));
            case "!=":
            case "<>":
                return value == null ? v != null : v == null ? !isDefault(value) : !Values.eq(v, value);
            case ">":
                return v != null && value != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Values.compare(v, value) <= 0;
            case "in":
                return v == null ? listOf(value).stream().anyMatch(EntityStore::isDefault) : inList(v, value);
            case "not in":
                return v == null ? listOf(value).stream().noneMatch(EntityStore::isDefault) : !inList(v, value);
            case "like":
                return v != null && value != null && like(Values.toStr(v), value.toString());
            case "not like":
                return v == null || value == null || !like(Values.toStr(v), value.toString());
            case "ftlike":
            // This is a case-insensitive substring test after every % is removed, not a full-text
            // search: "%ab%" matches "xABy".
            case "match":
                return v != null && value != null
                    && Values.toStr(v).toLowerCase().contains(value.toString().replace("%", "").toLowerCase());
            // A blank or whitespace-only string counts as null here, unlike standard SQL, where ''
            // is not NULL.
            case "is null":
                return isNullish(v);
            case "is not null":
                return !isNullish(v);
            default:
                throw new IllegalArgumentException("filter operator not supported: " + cp);
        }
    }

    private static boolean inList(Object v, Object value) {
        for (Object it : listOf(value)) {
            if (Values.eq(v, it)) {
                return true;
            }
        }
        return false;
    }

    // SQL LIKE: % any run, _ one char, backslash escapes the next char.
    static boolean like(String s, String pattern) {
        // Unlike standard SQL, the backslash escape is always on with no ESCAPE clause, and a
        // trailing backslash is matched literally.
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }
}
