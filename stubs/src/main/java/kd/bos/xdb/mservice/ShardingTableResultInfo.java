// Stand-in for the platform's shard table answer: a slice table name and its database route.
package kd.bos.xdb.mservice;

public class ShardingTableResultInfo {
    private final String tableName;
    private final String dbRoute;

    public ShardingTableResultInfo(String tableName, String dbRoute) {
        this.tableName = tableName;
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
