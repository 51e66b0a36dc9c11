// Stand-in for the platform's schedule service: keeps the created plans in a list (read back with plans()) and as
// pending sch_schedule rows (job, status "1", start time); nothing is run.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.orm.impl.EntityStore;
import kd.bos.schedule.api.PlanInfo;

public final class ScheduleServiceHelper {
    private static final List<PlanInfo> PLANS = new ArrayList<>();

    private ScheduleServiceHelper() {
    }

    public static String createPlan(PlanInfo plan) {
        if (plan.getId() == null) {
            plan.setId(UUID.randomUUID().toString());
        }
        synchronized (PLANS) {
            PLANS.add(plan);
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

    /** Stand-in internal: a copy of the plans created so far. */
    public static List<PlanInfo> plans() {
        synchronized (PLANS) {
            return new ArrayList<>(PLANS);
        }
    }

    /** Stand-in internal: forgets every plan. */
    public static void clear() {
        synchronized (PLANS) {
            PLANS.clear();
        }
    }
}
