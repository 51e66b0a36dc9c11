// Stand-in for the platform's TXHandle: one TX.required/requiresNew scope; close commits, or rolls back after markRollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(String name, Tx tx, boolean owner) {
        this.name = name;
        this.tx = tx;
        this.owner = owner;
    }

    // Marks the whole transaction (joined scopes included) to be rolled back.
    public void markRollback() {
        tx.rollbackOnly = true;
    }

    Tx tx() {
        return tx;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        boolean committed = !tx.rollbackOnly;
        try {
            if (committed) {
                tx.connection.commit();
            } else {
                tx.connection.rollback();
            }
        } catch (SQLException e) {
            committed = false;
            throw new IllegalStateException("transaction " + name + " failed to end: " + e.getMessage(), e);
        } finally {
            try {
                tx.connection.close();
            } catch (SQLException ignored) {
                // the connection is gone either way
            }
            for (Consumer<Boolean> c : tx.completions) {
                c.accept(committed);
            }
        }
    }

    // One physical transaction: its connection, its rollback mark and what runs when it ends.
    static final class Tx {
        final Connection connection;
        boolean rollbackOnly;
        final List<Consumer<Boolean>> completions = new ArrayList<>();

        Tx(Connection connection) {
            this.connection = connection;
        }
    }
}
