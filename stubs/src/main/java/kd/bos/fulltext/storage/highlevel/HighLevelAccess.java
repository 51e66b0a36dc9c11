// Stand-in for the platform's full-text store access: a client names a logical index; an index exists once an updater was created for it.
package kd.bos.fulltext.storage.highlevel;

import kd.bos.fulltext.FullTextFactory;

public class HighLevelAccess {

    public static Client createRestHighLevelClient(String indexName) {
        return new Client(indexName);
    }

    // fullIndexName is the physical name: prefix + "_data".
    public static boolean isIndexExist(Client client, String fullIndexName) {
        return FullTextFactory.indexExists(fullIndexName);
    }

    public static class Client {
        private final String indexName;

        Client(String indexName) {
            this.indexName = indexName;
        }
    }
}
