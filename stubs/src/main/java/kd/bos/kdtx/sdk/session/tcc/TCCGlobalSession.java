// Stand-in for the platform's TCC global session: Try runs the named participant at once; when the surrounding TX commits
// every tried participant is confirmed (in Try order), when it rolls back every tried one is cancelled; then the global locks are freed.
package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TCCGlobalSession {
    private static final Log LOG = LogFactory.getLog(TCCGlobalSession.class);

    // Participants by "app/serviceName" -> class name.
    private static final Map<String, String> PARTICIPANTS = new ConcurrentHashMap<>();
    // Global lock key -> xid holding it.
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();
    private static final ThreadLocal<TCCGlobalSession> CURRENT = new ThreadLocal<>();

    static {
        register("fibd", "CtsyAccountVersionDeleteTCCService", "kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteTCCService");
    }

    private final String xid;
    private final String scenesCode;
    private boolean async;
    private final List<String> lockKeys = new ArrayList<>();
    private final List<TCCAdapterService> services = new ArrayList<>();
    private final List<Param> params = new ArrayList<>();

    private TCCGlobalSession(String xid, String scenesCode) {
        this.xid = xid;
        this.scenesCode = scenesCode;
    }

    // Stand-in-internal: makes a participant class reachable by app and service name.
    public static void register(String appId, String serviceName, String className) {
        PARTICIPANTS.put(appId + "/" + serviceName, className);
    }

    // Starts a global transaction on this thread; it ends with the surrounding TX, which must be open.
    public static void begin(String scenesCode, DBRoute route, boolean ignored) {
        if (!TX.inTransaction()) {
            throw new IllegalStateException("a TCC global transaction needs a surrounding TX");
        }
        TCCGlobalSession session = new TCCGlobalSession(UUID.randomUUID().toString(), scenesCode);
        CURRENT.set(session);
        KdtxRequestContext.get().setXid(session.xid);
        TX.onCompletion(session::finish);
    }

    // The stand-in always runs the phases synchronously; the flag is only kept.
    public static void setAsync(boolean async) {
        current().async = async;
    }

    // Takes global locks for this transaction; a key held by another live global transaction fails.
    public static void lock(List<String> keys) {
        TCCGlobalSession session = current();
        for (String key : keys) {
            String holder = LOCKS.putIfAbsent(key, session.xid);
            if (holder != null && !holder.equals(session.xid)) {
                throw new TCCTryException("global lock " + key + " is held by transaction " + holder, null);
            }
            if (holder == null) {
                session.lockKeys.add(key);
            }
        }
    }

    // Runs the participant's Try now; its confirm or cancel runs when the surrounding TX ends (cancel also after a failed Try).
    public static void Try(String scenesCode, String cloudId, String appId, String serviceName, Param param, String bizKey) {
        TCCGlobalSession session = current();
        TCCAdapterService service = participant(appId, serviceName);
        session.services.add(service);
        session.params.add(param);
        try {
            service.Try(param);
        } catch (Exception e) {
            throw new TCCTryException("Try of " + appId + "/" + serviceName + " failed: " + e.getMessage(), e);
        }
    }

    private static TCCAdapterService participant(String appId, String serviceName) {
        String className = PARTICIPANTS.get(appId + "/" + serviceName);
        if (className == null) {
            throw new TCCTryException("no TCC participant " + appId + "/" + serviceName, null);
        }
        try {
            return (TCCAdapterService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TCCTryException("cannot create TCC participant " + className, e);
        }
    }

    private static TCCGlobalSession current() {
        TCCGlobalSession session = CURRENT.get();
        if (session == null) {
            throw new IllegalStateException("no TCC global transaction on this thread; call begin first");
        }
        return session;
    }

    // A failing confirm or cancel is logged; the others still run.
    private void finish(boolean committed) {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
        try {
            for (int i = 0; i < services.size(); i++) {
                try {
                    if (committed) {
                        services.get(i).confirm(params.get(i), null);
                    } else {
                        services.get(i).cancel(params.get(i));
                    }
                } catch (Exception e) {
                    LOG.error("TCC " + (committed ? "confirm" : "cancel") + " failed, xid=" + xid + ", scenes=" + scenesCode, e);
                }
            }
        } finally {
            for (String key : lockKeys) {
                LOCKS.remove(key, xid);
            }
        }
    }
}
