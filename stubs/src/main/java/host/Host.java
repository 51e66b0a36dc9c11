// Host example: plays the platform's part for one call. Boots the stand-in (H2 with the module's schema, an empty
// entity store), loads a data file, resolves a target (service name, OpenAPI path or class name), calls one method
// with JSON arguments and prints the result as JSON.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.impl.H2;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Host <data.json> <target> <method> [<json arg>...]");
            System.exit(2);
        }
        String[] jsonArgs = new String[args.length - 3];
        System.arraycopy(args, 3, jsonArgs, 0, jsonArgs.length);
        System.out.println(run(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8), args[1], args[2], jsonArgs));
        // background work the call started (an index build, say) finishes before the process ends
        kd.bos.ext.fi.thread.ThreadService.awaitIdle(120000);
        System.exit(0);
    }

    /** Boots the stand-in, loads the data, calls the target's method and answers the result as JSON. */
    public static String run(String data, String target, String method, String... jsonArgs) throws Exception {
        boot();
        load(JSON.parseObject(data, com.alibaba.fastjson.parser.Feature.OrderedField));
        Object result;
        try {
            result = call(target, method, jsonArgs);
        } catch (java.lang.reflect.InvocationTargetException e) {
            result = e.getCause();
        } catch (RuntimeException e) {
            result = e;
        }
        try {
            return JSON.toJSONString(toJson(result), PRINT_CONFIG, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        } catch (com.alibaba.fastjson.JSONException e) {
            // a getter of the result threw while printing: print that exception instead
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return JSON.toJSONString(toJson(cause), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        }
    }

    /** Prints a DynamicObject found inside a result bean as its properties. */
    private static final com.alibaba.fastjson.serializer.SerializeConfig PRINT_CONFIG = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        PRINT_CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
            serializer.write(object == null ? null : EntityStore.toMap((DynamicObject) object)));
    }

    public static void boot() {
        H2.reset();
        EntityStore.clear();
        kd.bos.cache.ThreadCache.clear();
        kd.bos.cache.CacheFactory.clear();
        kd.bos.mq.MQFactory.clear();
        kd.bos.fulltext.FullTextFactory.clear();
        kd.bos.metadata.dao.MetadataDao.clear();
        kd.bos.xdb.XDBConfig.clearSharding();
        RequestContext.set(null);
    }

    /** Loads {"context": {...}, "entities": {name: [rows]}, "tables": {name: [rows]}}. */
    public static void load(JSONObject data) throws Exception {
        JSONObject ctx = data.getJSONObject("context");
        RequestContext rc = RequestContext.getOrCreate();
        if (ctx != null) {
            if (ctx.containsKey("tenant")) {
                rc.setTenantId(ctx.getString("tenant"));
            }
            if (ctx.containsKey("account")) {
                rc.setAccountId(ctx.getString("account"));
            }
            if (ctx.containsKey("user")) {
                rc.setCurrUserId(ctx.getLongValue("user"));
            }
        }
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object row : entities.getJSONArray(entity)) {
                    EntityStore.put(entity, EntityStore.fromMap(entity, (JSONObject) row));
                }
            }
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object o : tables.getJSONArray(table)) {
                    insert(table, (JSONObject) o);
                }
            }
        }
    }

    private static void insert(String table, JSONObject row) {
        List<String> cols = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(",", cols)).append(") values (");
        Object[] params = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params[i] = row.get(cols.get(i));
        }
        DB.update(DBRoute.base, sql.append(')').toString(), params);
    }

    private static Object call(String target, String methodName, String[] jsonArgs) throws Exception {
        Object instance = null;
        Class<?> clazz;
        if (target.startsWith("/")) {
            return callApi(target, jsonArgs);
        } else if (target.indexOf('.') < 0) {
            Class<?> factory = Class.forName("kd.fi.bd.business.BDGLServiceFactory");
            instance = factory.getMethod("getService", String.class).invoke(null, target);
            clazz = instance.getClass();
        } else {
            clazz = Class.forName(target);
        }
        // among same-arity overloads, the first whose parameters take the JSON arguments
        Object[] callArgs = null;
        Method method = null;
        for (Method m : candidates(clazz, methodName, jsonArgs.length)) {
            try {
                callArgs = convert(m, jsonArgs);
                method = m;
                break;
            } catch (Exception e) {
                // try the next overload
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + jsonArgs.length + " arguments that takes them on " + clazz.getName());
        }
        if (instance == null && !Modifier.isStatic(method.getModifiers())) {
            java.lang.reflect.Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            instance = ctor.newInstance();
        }
        method.setAccessible(true);
        return method.invoke(instance, callArgs);
    }

    private static Object callApi(String path, String[] jsonArgs) throws Exception {
        Method m = CtsyApiDispatchServiceHelper.findRoute(path);
        // the host takes the bare path (class mapping + method mapping) only, not the "/<app>" forms the route table also holds
        if (m == null || !path.equals(m.getDeclaringClass().getAnnotation(ApiMapping.class).value() + m.getAnnotation(ApiPostMapping.class).value())
                || m.getParameterCount() != jsonArgs.length) {
            throw new IllegalArgumentException("no OpenAPI controller maps " + path);
        }
        return m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance(), convert(m, jsonArgs));
    }

    private static List<Method> candidates(Class<?> clazz, String name, int argc) {
        List<Method> found = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argc && !m.isBridge()) {
                    found.add(m);
                }
            }
        }
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc && !found.contains(m)) {
                found.add(m);
            }
        }
        found.sort(java.util.Comparator.comparing(Method::toGenericString));
        return found;
    }

    private static Object[] convert(Method m, String[] jsonArgs) throws Exception {
        Type[] types = m.getGenericParameterTypes();
        Class<?>[] classes = m.getParameterTypes();
        Object[] out = new Object[jsonArgs.length];
        for (int i = 0; i < jsonArgs.length; i++) {
            Object parsed = parse(jsonArgs[i]);
            if (classes[i] == QFilter.class) {
                out[i] = filter((JSONArray) parsed);
            } else if (classes[i] == QFilter[].class) {
                JSONArray arr = (JSONArray) parsed;
                QFilter[] fs = new QFilter[arr.size()];
                for (int j = 0; j < fs.length; j++) {
                    fs[j] = filter(arr.getJSONArray(j));
                }
                out[i] = fs;
            } else if (parsed instanceof JSONArray && types[i] instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) types[i]).getActualTypeArguments()[0] == QFilter.class) {
                List<QFilter> fs = new ArrayList<>();
                for (int j = 0; j < ((JSONArray) parsed).size(); j++) {
                    fs.add(filter(((JSONArray) parsed).getJSONArray(j)));
                }
                out[i] = fs;
            } else if (classes[i] == Date.class && parsed instanceof Number) {
                throw new IllegalArgumentException("a date is written \"yyyy-MM-dd\"");
            } else if (classes[i] == Date.class && parsed instanceof String) {
                out[i] = new SimpleDateFormat("yyyy-MM-dd").parse((String) parsed);
            } else if (parsed instanceof String && (Number.class.isAssignableFrom(classes[i]) || (classes[i].isPrimitive() && classes[i] != boolean.class))) {
                // a JSON string never stands for a number: leaves the overload to one that takes it (a Date, say)
                throw new IllegalArgumentException("not a number: " + parsed);
            } else if (classes[i] == String.class && !(parsed instanceof String)) {
                out[i] = jsonArgs[i];
            } else {
                out[i] = parsed == null ? null : parsed instanceof String ? com.alibaba.fastjson.util.TypeUtils.cast(parsed, types[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance())
                        : JSON.parseObject(jsonArgs[i], types[i]);
            }
        }
        return out;
    }

    /** A JSON value, or the text itself when it is not JSON (so a plain word passes as a string). */
    private static Object parse(String arg) {
        try {
            return JSON.parse(arg);
        } catch (com.alibaba.fastjson.JSONException e) {
            return arg;
        }
    }

    private static QFilter filter(JSONArray f) {
        if (f == null) {
            return null;
        }
        Object value = f.get(2);
        if (value instanceof JSONArray) {
            value = new ArrayList<>((JSONArray) value);
        }
        return new QFilter(f.getString(0), f.getString(1), value);
    }

    /** The result as plain JSON values: a DataSet as its rows, a DynamicObject as its properties, an exception as its class and message. */
    public static Object toJson(Object result) {
        if (result instanceof DataSet) {
            DataSet ds = (DataSet) result;
            List<Object> rows = new ArrayList<>();
            kd.bos.algo.Field[] fields = ds.getRowMeta().getFields();
            for (Row row : ds) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (kd.bos.algo.Field f : fields) {
                    r.put(f.getName(), toJson(row.get(f.getName())));
                }
                rows.add(r);
            }
            return rows;
        }
        if (result instanceof DynamicObject) {
            return EntityStore.toMap((DynamicObject) result);
        }
        if (result instanceof Throwable) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("exception", result.getClass().getName());
            r.put("message", ((Throwable) result).getMessage());
            return r;
        }
        if (result instanceof kd.bos.form.FormShowParameter) {
            // its form id, show type and custom params, as its toString gives them
            return JSON.parse(result.toString());
        }
        if (result instanceof com.google.common.collect.Table) {
            return toJson(((com.google.common.collect.Table<?, ?, ?>) result).rowMap());
        }
        if (result instanceof Map) {
            Map<Object, Object> r = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) result).entrySet()) {
                r.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return r;
        }
        if (result instanceof Collection) {
            List<Object> r = new ArrayList<>();
            for (Object o : (Collection<?>) result) {
                r.add(toJson(o));
            }
            return r;
        }
        if (result instanceof Object[]) {
            List<Object> r = new ArrayList<>();
            for (Object o : (Object[]) result) {
                r.add(toJson(o));
            }
            return r;
        }
        return result;
    }
}
