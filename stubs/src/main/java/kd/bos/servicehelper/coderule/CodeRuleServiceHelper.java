// Stand-in for the platform's code-rule service: answers the rule registered for the entity (setCodeRule), else null.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return RULES.get(entityNumber);
    }

    /** Stand-in internal: the rule the entity's numbering follows; null removes it. */
    public static void setCodeRule(String entityNumber, CodeRuleInfo rule) {
        if (rule == null) {
            RULES.remove(entityNumber);
        } else {
            RULES.put(entityNumber, rule);
        }
    }
}
