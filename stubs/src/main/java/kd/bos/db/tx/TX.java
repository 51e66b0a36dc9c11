// Stand-in for the platform's TX: per-thread transaction scopes on the H2 database.
// required joins the current transaction or starts one; requiresNew always starts its own on a new connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import kd.bos.db.impl.H2;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> stack = STACK.get();
        TXHandle handle = stack.isEmpty() ? new TXHandle(name, begin(), true) : new TXHandle(name, stack.peek().tx(), false);
        stack.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(name, begin(), true);
        STACK.get().push(handle);
        return handle;
    }

    // Stand-in internal: the current transaction's connection, or null outside any transaction.
    public static Connection currentConnection() {
        Deque<TXHandle> stack = STACK.get();
        return stack.isEmpty() ? null : stack.peek().tx().connection;
    }

    public static boolean inTransaction() {
        return !STACK.get().isEmpty();
    }

    // Stand-in internal: runs action(committed) when the current transaction ends; at once with true outside one.
    public static void onCompletion(Consumer<Boolean> action) {
        Deque<TXHandle> stack = STACK.get();
        if (stack.isEmpty()) {
            action.accept(true);
        } else {
            stack.peek().tx().completions.add(action);
        }
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }

    private static TXHandle.Tx begin() {
        try {
            Connection c = H2.newConnection();
            c.setAutoCommit(false);
            return new TXHandle.Tx(c);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin transaction: " + e.getMessage(), e);
        }
    }
}
