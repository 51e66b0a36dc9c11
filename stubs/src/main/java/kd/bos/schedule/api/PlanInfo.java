// Stand-in for the platform's schedule plan: a plain holder of what is set.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Calendar;

public class PlanInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String jobId;
    private Calendar startTime;
    private Calendar endTime;
    private boolean enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
