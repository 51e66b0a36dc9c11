// Stand-in for the platform's code rule: its segments in order.
package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}
