// Stand-in for the platform's cross-tenant web API: the call runs in-process on the OpenAPI controller method mapped to the path
// ("/v2/<app>" + class mapping + method mapping), under the target tenant's RequestContext. Body values go to the method's
// parameters in the body's order. The answer is the result as a map (status, errorCode, message, data); an unknown path or
// an exception from the controller answers a failed result.
package kd.bos.servicehelper.ctsy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

public final class CtsyApiDispatchServiceHelper {
    private static final Log LOG = LogFactory.getLog(CtsyApiDispatchServiceHelper.class);
    /** The module's OpenAPI controllers. */
    private static final String[] CONTROLLERS = {
        "kd.fi.bd.webapi.account.AccountVersionDeleteController",
        "kd.fi.bd.api.AccountUnAssignApi"
    };
    private static Map<String, Method> routes;
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private CtsyApiDispatchServiceHelper() {
    }

    public static Object invokeWebApi(String tenantId, String accountId, String url, Map<String, Object> body) {
        RequestContext before = RequestContext.get();
        RequestContext rc = RequestContext.copy(before);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        try {
            return invokeLocal(url, body);
        } finally {
            RequestContext.set(before);
        }
    }

    /** Stand-in internal: calls the controller method mapped to the path in the current context; the result as a map. */
    public static Map<String, Object> invokeLocal(String path, Map<String, Object> body) {
        Method m = findRoute(path);
        if (m == null) {
            return result(CustomApiResult.fail("404", "no OpenAPI controller maps " + path));
        }
        try {
            Object target = instance(m.getDeclaringClass());
            Object out = m.invoke(target, arguments(m, body));
            if (out instanceof CustomApiResult) {
                return result((CustomApiResult<?>) out);
            }
            return result(CustomApiResult.success(out));
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            LOG.error("OpenAPI " + path + " failed", t);
            return result(CustomApiResult.fail("500", t.getMessage()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("OpenAPI " + path + " failed", e);
            return result(CustomApiResult.fail("500", e.getMessage()));
        }
    }

    private static Map<String, Object> result(CustomApiResult<?> r) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", r.isStatus());
        map.put("errorCode", r.getErrorCode());
        map.put("message", r.getMessage());
        map.put("data", r.getData());
        return map;
    }

    private static Object[] arguments(Method m, Map<String, Object> body) {
        Type[] types = m.getGenericParameterTypes();
        List<Object> values = body == null ? new ArrayList<>() : new ArrayList<>(body.values());
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length && i < values.size(); i++) {
            Object v = values.get(i);
            Class<?> raw = m.getParameterTypes()[i];
            if (v instanceof String && !raw.isAssignableFrom(String.class) && !raw.isPrimitive()
                    && !Number.class.isAssignableFrom(raw) && raw != Boolean.class) {
                args[i] = JSON.parseObject((String) v, types[i]);
            } else {
                args[i] = TypeUtils.cast(v, types[i], null);
            }
        }
        return args;
    }

    private static synchronized Object instance(Class<?> c) throws ReflectiveOperationException {
        Object o = INSTANCES.get(c);
        if (o == null) {
            o = c.getDeclaredConstructor().newInstance();
            INSTANCES.put(c, o);
        }
        return o;
    }

    /** Stand-in internal: the controller method mapped to the path (bare, "/<app>" or "/v2/<app>" form), else null. */
    public static synchronized Method findRoute(String path) {
        if (routes == null) {
            routes = new HashMap<>();
            for (String name : CONTROLLERS) {
                Class<?> c;
                try {
                    c = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                ApiController ctl = c.getAnnotation(ApiController.class);
                ApiMapping mapping = c.getAnnotation(ApiMapping.class);
                if (ctl == null || mapping == null) {
                    continue;
                }
                for (Method m : c.getMethods()) {
                    ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                    if (post != null) {
                        String p = mapping.value() + post.value();
                        routes.put(p, m);
                        routes.put("/" + ctl.value() + p, m);
                        routes.put("/v2/" + ctl.value() + p, m);
                    }
                }
            }
        }
        return routes.get(path);
    }
}
