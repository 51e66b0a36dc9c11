// Stand-in for the platform's schedule service: keeps the created plans in a list (read back with plans()); nothing is run.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
