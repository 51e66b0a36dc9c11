/*
 * A sharding hint for full-text index queries: the field values (such as orgs and periods) that
 * name the parts of one index that the searches on the current thread need, until the context is
 * closed. It is kept in the platform's sharding hint scope under the index name, so nested
 * contexts on the same thread restore the outer one when closed.
 */
package kd.fi.bd.business.service.es.shard;

import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

public class ESShardingHintContext implements AutoCloseable {

    private final ShardingHintContext hint;

    private ESShardingHintContext(ShardingHintContext hint) {
        this.hint = hint;
    }

    public static ESShardingHintContext create(String indexName, HintCondition... conditions) {
        return new ESShardingHintContext(ShardingHintContext.createAndSet(indexName, conditions));
    }

    @Override
    public void close() {
        hint.close();
    }
}
