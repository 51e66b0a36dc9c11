/*
 * A sharding hint for full-text index queries: the field values (such as orgs and periods) that
 * name the parts of one index that the searches on the current thread need, until the context is
 * closed. Nested contexts on the same thread restore the outer one when closed.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.xdb.hint.HintCondition;

public class ESShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ESShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String indexName;

    private final List<HintCondition> conditions;

    private final ESShardingHintContext outer;

    private boolean closed;

    private ESShardingHintContext(String indexName, List<HintCondition> conditions, ESShardingHintContext outer) {
        this.indexName = indexName;
        this.conditions = conditions;
        this.outer = outer;
    }

    public static ESShardingHintContext create(String indexName, HintCondition... conditions) {
        List<HintCondition> list = conditions == null ? Collections.<HintCondition>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(conditions)));
        ESShardingHintContext context = new ESShardingHintContext(indexName, list, CURRENT.get());
        CURRENT.set(context);
        return context;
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
