// Stand-in for the platform's sharding hint scope: keeps the current hint per thread until closed (nested scopes restore the outer one).
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final List<HintCondition> conditions;
    private final ShardingHintContext outer;
    private boolean closed;

    private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext outer) {
        this.table = table;
        this.conditions = conditions == null ? Collections.<HintCondition>emptyList() : Arrays.asList(conditions);
        this.outer = outer;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions, CURRENT.get());
        CURRENT.set(ctx);
        return ctx;
    }

    public String getTable() {
        return table;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (CURRENT.get() == this) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
