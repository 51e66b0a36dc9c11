// Stand-in for the platform's schedule service: keeps each created plan as a pending sch_schedule row (number, job,
// status "1", start time); nothing is run.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.orm.impl.EntityStore;
import kd.bos.schedule.api.PlanInfo;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static String createPlan(PlanInfo plan) {
        if (plan.getId() == null) {
            plan.setId(UUID.randomUUID().toString());
        }
        Map<String, Object> job = new HashMap<>();
        job.put("_entity", "sch_job");
        job.put("id", plan.getJobId());
        Map<String, Object> row = new HashMap<>();
        row.put("id", plan.getId());
        row.put("number", plan.getNumber());
        row.put("job", job);
        row.put("status", "1");
        row.put("starttime", plan.getStartTime().getTime());
        EntityStore.put("sch_schedule", EntityStore.fromMap("sch_schedule", row));
        return plan.getId();
    }
}
