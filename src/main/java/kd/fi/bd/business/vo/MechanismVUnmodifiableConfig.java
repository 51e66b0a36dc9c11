/*
 * The locks on a business voucher: locked header fields, locked entry-row fields and locked
 * fields of the right-hand cash-flow tab. Empty sets lock nothing.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MechanismVUnmodifiableConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> controlInBillFields = new HashSet<>(1);
    private Set<String> controlInRowFields = new HashSet<>(1);
    private Set<String> controlInRightTabFields = new HashSet<>(1);

    public Set<String> getControlInBillFields() {
        return controlInBillFields;
    }

    public void setControlInBillFields(Set<String> controlInBillFields) {
        this.controlInBillFields = controlInBillFields;
    }

    public Set<String> getControlInRowFields() {
        return controlInRowFields;
    }

    public void setControlInRowFields(Set<String> controlInRowFields) {
        this.controlInRowFields = controlInRowFields;
    }

    public Set<String> getControlInRightTabFields() {
        return controlInRightTabFields;
    }

    public void setControlInRightTabFields(Set<String> controlInRightTabFields) {
        this.controlInRightTabFields = controlInRightTabFields;
    }
}
