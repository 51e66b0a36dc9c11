// Stand-in for the platform's large-IN configuration: the size above which an IN list counts as huge.
package kd.bos.orm.query.hugein;

public final class HugeInConfig {
    private static volatile int threshold = Integer.getInteger("orm.hugein.threshold", 1000);

    private HugeInConfig() {
    }

    public static int inThreshold() {
        return threshold;
    }
}
