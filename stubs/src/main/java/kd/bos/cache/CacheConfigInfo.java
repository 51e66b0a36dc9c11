// Stand-in for the platform's cache configuration: a timeout in seconds and whether it counts from the put (time to live) or the last read.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private boolean timeToLive;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
