/*
 * The outcome message of one check: a code (such as "S001" or "E002"), its text and its type. A
 * delay message also names the org that does the work instead (the proxy org).
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class MessageVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        FAILED, SKIP, DELAY
    }

    private final String code;

    private final String name;

    private final Type type;

    private final long proxyOrgId;

    private MessageVO(String code, String name, Type type, long proxyOrgId) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.proxyOrgId = proxyOrgId;
    }

    public static MessageVO of(String code, String name, Type type) {
        return new MessageVO(code, name, type, 0L);
    }

    public static MessageVO ofDelay(String code, String name, long proxyOrgId) {
        return new MessageVO(code, name, Type.DELAY, proxyOrgId);
    }

    public String getCode() {
        return code;
    }

    /**
     * The message text.
     */
    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * The org that does the work for a delayed pair; 0 for other types.
     */
    public long getProxyOrgId() {
        return proxyOrgId;
    }

    @Override
    public String toString() {
        return "MessageVO{code=" + code + ", type=" + type + ", name=" + name + (type == Type.DELAY ? ", proxyOrgId=" + proxyOrgId : "") + '}';
    }
}
