// Stand-in for the platform's ORM query hints: kept as set; the in-memory store ignores them.
package kd.bos.orm;

public class ORMHint {
    private boolean useInnerJoinOpt = true;

    public void setUseInnerJoinOpt(boolean useInnerJoinOpt) {
        this.useInnerJoinOpt = useInnerJoinOpt;
    }
}
