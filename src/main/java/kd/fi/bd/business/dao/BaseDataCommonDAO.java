/*
 * Loads base data into annotated value classes. A class whose @DataEntityTypeAttribute names a
 * table is read from that table on its route, one column per @SimplePropertyAttribute alias, and
 * its @CollectionPropertyAttribute lists from the item class's table (rows whose column named like
 * the owner's key alias holds the owner's key, in FSeq order when the item has one). The filters
 * name entity properties; each is matched to the column whose alias is "F" + property (with or
 * without an "Id" ending for references) or to the property of that name. A class without a table
 * is read through the query service from its entity (the one the caller names, else the
 * annotation's name), one field per property name.
 */
package kd.fi.bd.business.dao;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCommonDAO {

    /**
     * This route is used when the class has no DataEntityTypeAttribute or its dbRouteKey is empty.
     */
    private static final String DEFAULT_ROUTE = "fi";

    private BaseDataCommonDAO() {
    }

    /**
     * The object whose primary key is pk; null when there is none.
     */
    public static <T> T loadSingle(Object pk, Class<T> clazz) {
        // A null key returns null without running any query.
        if (pk == null) {
            return null;
        }
        Mapping mapping = Mapping.of(clazz);
        // For a table class, pkName gives the key's column alias, which columnOf accepts directly.
        // For an entity class it gives the property name that the query service expects.
        QFilter byPk = new QFilter(mapping.pkName(), "=", pk);
        // Passing top = 1 means at most one object is built.
        List<T> list = load(mapping.entityName(null), clazz, byPk.toArray(), null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The first object of the entity that meets the filters in the given order; null when none
     * does.
     */
    public static <T> T loadSingle(String entityName, Class<T> clazz, QFilter[] filters, String orderBy) {
        List<T> list = load(entityName, clazz, filters, orderBy, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The objects of the entity that meet the filters, in the given order ("prop [asc|desc]", comma
     * separated), at most top of them (all when top is negative).
     */
    public static <T> List<T> load(String entityName, Class<T> clazz, QFilter[] filters, String orderBy, int top) {
        // The mapping is cached per class. A table class ignores entityName and always reads its
        // own table.
        Mapping mapping = Mapping.of(clazz);
        return mapping.hasTable()
                ? loadFromTable(mapping, filters, orderBy, top)
                : loadFromEntity(mapping, mapping.entityName(entityName), filters, orderBy, top);
    }

    // region entity store

    private static <T> List<T> loadFromEntity(Mapping mapping, String entityName, QFilter[] filters, String orderBy, int top) {
        // Every property is selected by name here, including properties without a column alias.
        List<String> fields = new ArrayList<>(mapping.properties.size());
        for (IDataEntityProperty p : mapping.properties) {
            fields.add(p.getName());
        }
        List<T> result = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entityName, String.join(",", fields), filters, orderBy, top)) {
            T bean = mapping.newInstance();
            for (IDataEntityProperty p : mapping.properties) {
                p.setValueFast(bean, row.get(p.getName()));
            }
            result.add(bean);
        }
        return result;
    }

    // endregion

    // region tables

    private static <T> List<T> loadFromTable(Mapping mapping, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>(8);
        // Columns are listed in columnProperties order, and readBeans relies on that order: result
        // column i + 1 feeds property i.
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", mapping.columns()))
                .append(" from ").append(mapping.table);
        // toWhere adds parameters in the same order as the placeholders it writes, so params lines
        // up with the finished SQL.
        String where = toWhere(mapping, filters, params);
        if (!where.isEmpty()) {
            sql.append(" where ").append(where);
        }
        String order = toOrderBy(mapping, orderBy);
        if (!order.isEmpty()) {
            sql.append(" order by ").append(order);
        }
        // top is not part of the SQL. The database still selects every matching row, and reading
        // stops after top of them.
        List<T> beans = DB.query(DBRoute.of(mapping.route), sql.toString(), params.toArray(), rs -> readBeans(mapping, rs, top));
        loadCollections(mapping, beans);
        return beans;
    }

    private static <T> List<T> readBeans(Mapping mapping, ResultSet rs, int top) throws Exception {
        List<T> beans = new ArrayList<>(8);
        List<IDataEntityProperty> columns = mapping.columnProperties;
        // The size check follows rs.next(). With top = 0 the cursor moves once and nothing is
        // read, and with top = -1 every row is read.
        while (rs.next() && (top < 0 || beans.size() < top)) {
            T bean = mapping.newInstance();
            for (int i = 0; i < columns.size(); i++) {
                Object value = rs.getObject(i + 1);
                // A Date subclass such as java.sql.Timestamp becomes a plain java.util.Date with
                // the same millisecond value.
                columns.get(i).setValueFast(bean, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Fills every collection property of the owners from the item class's table.
     */
    private static void loadCollections(Mapping mapping, List<?> owners) {
        // Collections are linked by the owner's key, so without owners, collections or a key there
        // is nothing to fill.
        if (owners.isEmpty() || mapping.collections.isEmpty() || mapping.pk == null) {
            return;
        }
        // The map keeps the owners in load order, and its key set becomes the parameters of the
        // "in" list.
        Map<Object, Object> ownerByPk = new LinkedHashMap<>(owners.size() * 2);
        for (Object owner : owners) {
            ownerByPk.put(mapping.pk.getValueFast(owner), owner);
        }
        for (Map.Entry<Method, Class<?>> entry : mapping.collections.entrySet()) {
            Mapping itemMapping = Mapping.of(entry.getValue());
            // A collection whose item class has no table is skipped, so it keeps whatever value
            // the new bean holds.
            if (!itemMapping.hasTable()) {
                continue;
            }
            // The item table must have a column with the same name as the owner's key alias. For
            // example, owner key FId means item rows where FId is in the owners' keys.
            String linkColumn = mapping.pk.getAlias();
            List<Object> params = new ArrayList<>(ownerByPk.keySet());
            StringBuilder sql = new StringBuilder("select ").append(linkColumn).append(',')
                    .append(String.join(",", itemMapping.columns())).append(" from ").append(itemMapping.table)
                    .append(" where ").append(linkColumn).append(" in (").append(placeholders(params.size())).append(')');
            // Items are ordered by FSeq when the item class has it, else by the item's key, else
            // not ordered at all.
            IDataEntityProperty seq = itemMapping.findByAlias("FSeq");
            IDataEntityProperty order = seq != null ? seq : itemMapping.pk;
            if (order != null) {
                sql.append(" order by ").append(order.getAlias());
            }
            Map<Object, List<Object>> itemsByOwner = DB.query(DBRoute.of(itemMapping.route), sql.toString(), params.toArray(), rs -> {
                Map<Object, List<Object>> map = new HashMap<>(16);
                List<IDataEntityProperty> columns = itemMapping.columnProperties;
                while (rs.next()) {
                    Object item = itemMapping.newInstance();
                    for (int i = 0; i < columns.size(); i++) {
                        // Item values start at column 2 because column 1 is the link column added
                        // in front.
                        columns.get(i).setValueFast(item, rs.getObject(i + 2));
                    }
                    // Items are grouped under a Long key. That is why the lookup below converts
                    // owner keys with toLong: an Integer 5 would not equal the Long 5 in this map.
                    map.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>(4)).add(item);
                }
                return map;
            });
            // The setter is found by name: getEntries leads to a one-argument setEntries.
            Method setter = mapping.collectionSetter(entry.getKey());
            for (Map.Entry<Object, Object> owner : ownerByPk.entrySet()) {
                List<Object> items = itemsByOwner.get(toLong(owner.getKey()));
                // An owner with no item rows gets an empty list rather than null.
                invoke(setter, owner.getValue(), items == null ? new ArrayList<>(2) : items);
            }
        }
    }

    /**
     * Null filter arrays and null elements are skipped. With no filters the result is empty and no
     * where clause is written.
     */
    private static String toWhere(Mapping mapping, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>(4);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    parts.add(toCondition(mapping, filter, params));
                }
            }
        }
        return String.join(" and ", parts);
    }

    /**
     * One filter with its nests, each nest joined by its own and/or in order.
     */
    private static String toCondition(Mapping mapping, QFilter filter, List<Object> params) {
        // Each filter is wrapped in parentheses and its nests are added recursively. For example,
        // A with an "or" nest B becomes "(FA = ? or (FB = ?))".
        StringBuilder sb = new StringBuilder("(").append(toAtom(mapping, filter, params));
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sb.append(nest.isAnd() ? " and " : " or ").append(toCondition(mapping, nest.getFilter(), params));
        }
        return sb.append(')').toString();
    }

    private static String toAtom(Mapping mapping, QFilter filter, List<Object> params) {
        // A missing operator is read as "=". Trimming and lower-casing lets "IN" or " In " match
        // the cases below.
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase(Locale.ROOT);
        if (filter.isExpressValue()) {
            // A constant expression such as "1 != 1": both sides are literals, so it is decided here.
            boolean equal = String.valueOf(filter.getProperty()).trim().equals(String.valueOf(filter.getValue()).trim());
            // Worked case for "1 != 1": both sides are "1", so equal is true, and "!=" gives "1 =
            // 0", which matches no row.
            if ("=".equals(cp)) {
                return equal ? "1 = 1" : "1 = 0";
            }
            if ("!=".equals(cp) || "<>".equals(cp)) {
                return equal ? "1 = 0" : "1 = 1";
            }
            // Any other operator on a constant expression is refused.
            throw new IllegalArgumentException("BaseDataCommonDAO cannot read the expression " + filter);
        }
        // columnOf throws for an unknown property before any parameter is added.
        String column = mapping.columnOf(filter.getProperty());
        Object value = filter.getValue();
        switch (cp) {
            case "is null":
                return column + " is null";
            case "is not null":
                return column + " is not null";
            case "in":
            case "not in": {
                List<Object> values = toList(value);
                // An empty list would give "in ()". "in" over nothing matches no row, and "not in"
                // over nothing matches every row.
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                for (Object v : values) {
                    params.add(toParam(v));
                }
                return column + ("in".equals(cp) ? " in (" : " not in (") + placeholders(values.size()) + ")";
            }
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(toParam(value));
                // "!=" is written as "<>", and the other operators pass through as given. Like
                // patterns are bound as they are, so any wildcards must be in the value.
                return column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                // Operators outside this list are refused rather than guessed at.
                throw new IllegalArgumentException("BaseDataCommonDAO cannot read the operator " + cp + " of " + filter);
        }
    }

    private static String toOrderBy(Mapping mapping, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>(2);
        for (String item : orderBy.split(",")) {
            // Example: "number desc, org" gives "FNumber desc,FOrgId asc". Any second token other
            // than desc means asc.
            String[] tokens = item.trim().split("\\s+");
            // An empty item, such as the one between ",,", splits to a single empty token and is
            // skipped.
            if (tokens[0].isEmpty()) {
                continue;
            }
            String direction = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? " desc" : " asc";
            parts.add(mapping.columnOf(tokens[0]) + direction);
        }
        return String.join(",", parts);
    }

    private static Object toParam(Object value) {
        if (value instanceof Boolean) {
            // Booleans are bound as the strings "1" and "0", and DynamicObject values by their
            // key.
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>(8);
        // A collection or array is spread into the list, a single value becomes a one-item list,
        // and null becomes an empty list.
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            Collections.addAll(list, (Object[]) value);
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other values are parsed from their trimmed text. Text that is not a number throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    private static void invoke(Method setter, Object bean, Object value) {
        try {
            setter.invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set " + setter.getName() + " on " + bean.getClass().getName(), e);
        }
    }

    // endregion

    /**
     * What the annotations of a value class say: its table and route or entity name, its simple
     * properties (the key among them) and its collection getters with their item classes.
     */
    private static final class Mapping {

        /**
         * The cache is shared across threads. computeIfAbsent builds a mapping once per class and
         * reuses it afterwards.
         */
        private static final Map<Class<?>, Mapping> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

        private final Class<?> clazz;
        private final String table;
        private final String route;
        private final String name;
        private final List<IDataEntityProperty> properties = new ArrayList<>(8);
        /** the properties that have a column (an alias), in order */
        private final List<IDataEntityProperty> columnProperties = new ArrayList<>(8);
        private final IDataEntityProperty pk;
        private final Map<Method, Class<?>> collections = new LinkedHashMap<>(2);

        private Mapping(Class<?> clazz) {
            this.clazz = clazz;
            DataEntityTypeAttribute attribute = clazz.getAnnotation(DataEntityTypeAttribute.class);
            // Without the annotation, table is empty, so hasTable is false and the class is read
            // through its entity.
            this.table = attribute == null ? "" : attribute.tableName();
            this.route = attribute == null || attribute.dbRouteKey().isEmpty() ? DEFAULT_ROUTE : attribute.dbRouteKey();
            this.name = attribute == null ? "" : attribute.name();
            IDataEntityType type = OrmUtils.getDataEntityType(clazz);
            properties.addAll(type.getProperties());
            for (IDataEntityProperty p : properties) {
                // Only properties with a non-empty alias count as columns. The rest are filled
                // only on the entity path.
                if (p.getAlias() != null && !p.getAlias().isEmpty()) {
                    columnProperties.add(p);
                }
            }
            // The key may be null. loadCollections then skips the collections, and pkName throws.
            this.pk = type.getPrimaryKey();
            for (Method m : clazz.getMethods()) {
                CollectionPropertyAttribute collection = m.getAnnotation(CollectionPropertyAttribute.class);
                // Only public getters carrying the annotation and taking no arguments are treated
                // as collections.
                if (collection != null && m.getParameterCount() == 0) {
                    collections.put(m, collection.collectionItemPropertyType());
                }
            }
        }

        static Mapping of(Class<?> clazz) {
            return CACHE.computeIfAbsent(clazz, Mapping::new);
        }

        boolean hasTable() {
            return !table.isEmpty();
        }

        /**
         * Precedence is the name the caller gives, then the annotation's name, then the table
         * name.
         */
        String entityName(String given) {
            if (given != null && !given.isEmpty()) {
                return given;
            }
            if (!name.isEmpty()) {
                return name;
            }
            if (hasTable()) {
                return table;
            }
            throw new IllegalArgumentException("no entity named for " + clazz.getName());
        }

        /**
         * The key as filters name it: the key's column alias for a class with a table, else the key
         * property's name.
         */
        String pkName() {
            if (pk == null) {
                throw new IllegalArgumentException("no primary key on " + clazz.getName());
            }
            // For a table class whose key has alias FId, filters name the key "FId"; an entity
            // class uses the key property's name instead.
            return hasTable() && pk.getAlias() != null && !pk.getAlias().isEmpty() ? pk.getAlias() : pk.getName();
        }

        List<String> columns() {
            List<String> list = new ArrayList<>(properties.size());
            for (IDataEntityProperty p : columnProperties) {
                list.add(p.getAlias());
            }
            return list;
        }

        /**
         * Aliases are compared case-insensitively, so "fseq" finds FSeq.
         */
        IDataEntityProperty findByAlias(String alias) {
            for (IDataEntityProperty p : columnProperties) {
                if (p.getAlias().equalsIgnoreCase(alias)) {
                    return p;
                }
            }
            return null;
        }

        /**
         * The column of an entity property: "org" or "org.id" gives FOrgId, "number" gives
         * FNumber; an alias or a property name is taken as well.
         */
        String columnOf(String property) {
            String prop = property.trim();
            // "org.id" is cut to "org", which is then tried as "org", "Forg" and "ForgId",
            // case-insensitively, so it finds FOrgId.
            if (prop.toLowerCase(Locale.ROOT).endsWith(".id")) {
                prop = prop.substring(0, prop.length() - 3);
            }
            IDataEntityProperty found = findByAlias(prop);
            if (found == null) {
                found = findByAlias("F" + prop);
            }
            if (found == null) {
                found = findByAlias("F" + prop + "Id");
            }
            if (found == null) {
                // There is no break here, so when several property names match, the last one wins.
                for (IDataEntityProperty p : columnProperties) {
                    if (p.getName().equalsIgnoreCase(prop)) {
                        found = p;
                    }
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("property " + property + " has no column in " + table + " (" + clazz.getName() + ")");
            }
            return found.getAlias();
        }

        Method collectionSetter(Method getter) {
            String base = getter.getName().startsWith("get") ? getter.getName().substring(3) : getter.getName();
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals("set" + base) && m.getParameterCount() == 1) {
                    return m;
                }
            }
            throw new IllegalArgumentException("no setter for " + getter.getName() + " on " + clazz.getName());
        }

        @SuppressWarnings("unchecked")
        <T> T newInstance() {
            try {
                // Each class read through this DAO needs a no-argument constructor, public or not.
                return (T) clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + clazz.getName(), e);
            }
        }
    }
}
