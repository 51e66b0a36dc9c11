// Stand-in for the platform's code-rule segment: its kind, the attribute whose value it shows, and whether it is visible.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String attributeType;
    private String valueAtribute;
    private boolean visable = true;

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public void setValueAtribute(String valueAtribute) {
        this.valueAtribute = valueAtribute;
    }

    public boolean getVisable() {
        return visable;
    }
}
