/*
 * A stopwatch with named stages: start(stage) and stop() time one stage at a time, and show()
 * lists every stage's cost and the total. When logEachStage is set, each stop also logs the stage
 * cost on the owner class's logger.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerformanceWatch {

    private final Log log;

    private final String name;

    private final boolean logEachStage;

    private final List<String> stageNames = new ArrayList<>(8);

    private final List<Long> stageCosts = new ArrayList<>(8);

    private String currentStage;

    private long stageStart;

    public PerformanceWatch(Class<?> owner, String name, boolean logEachStage) {
        this.log = LogFactory.getLog(owner);
        this.name = name;
        this.logEachStage = logEachStage;
    }

    /**
     * Starts timing a stage; a stage still running is stopped first.
     */
    public void start(String stage) {
        if (currentStage != null) {
            stop();
        }
        currentStage = stage;
        stageStart = System.currentTimeMillis();
    }

    /**
     * Stops the running stage and keeps its cost; does nothing when no stage runs.
     */
    public long stop() {
        if (currentStage == null) {
            return 0L;
        }
        long cost = System.currentTimeMillis() - stageStart;
        stageNames.add(currentStage);
        stageCosts.add(cost);
        if (logEachStage) {
            log.info("{}[{}] cost: {}ms", name, currentStage, cost);
        }
        currentStage = null;
        return cost;
    }

    public long getTotalCost() {
        long total = 0L;
        for (Long cost : stageCosts) {
            total += cost;
        }
        return total;
    }

    /**
     * For example "load total=15ms [read=10ms, write=5ms]".
     */
    public String show() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(" total=").append(getTotalCost()).append("ms [");
        for (int i = 0; i < stageNames.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(stageNames.get(i)).append('=').append(stageCosts.get(i)).append("ms");
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return show();
    }
}
