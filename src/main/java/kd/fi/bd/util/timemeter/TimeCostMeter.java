/*
 * Measures the time spent in stages, each with its own clock started when the meter is
 * made: getAndReset reads a stage's time since its last reset and restarts it. outputTimeLog sends
 * a line to the printer it was made with, and only when the meter is enabled.
 */
package kd.fi.bd.util.timemeter;

public class TimeCostMeter {

    /**
     * Takes a message pattern and its arguments, as a logger's info(format, args...) does.
     */
    @FunctionalInterface
    public interface LogPrinter {
        void print(String format, Object... args);
    }

    private final boolean enable;

    private final LogPrinter printer;

    private final long[] stageTicks;

    private TimeCostMeter(boolean enable, LogPrinter printer, String[] stages) {
        this.enable = enable;
        this.printer = printer;
        this.stageTicks = new long[stages == null ? 0 : stages.length];
        long now = System.currentTimeMillis();
        for (int i = 0; i < stageTicks.length; i++) {
            stageTicks[i] = now;
        }
    }

    public static TimeCostMeter create(boolean enable, LogPrinter printer, String[] stages) {
        return new TimeCostMeter(enable, printer, stages);
    }

    /**
     * Milliseconds since the stage was started or last reset; the stage's clock restarts.
     */
    public long getAndReset(int stage) {
        long now = System.currentTimeMillis();
        long cost = now - stageTicks[stage];
        stageTicks[stage] = now;
        return cost;
    }

    public void outputTimeLog(String format, Object... args) {
        if (enable && printer != null) {
            printer.print(format, args);
        }
    }
}
