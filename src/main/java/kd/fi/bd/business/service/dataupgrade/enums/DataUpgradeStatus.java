/*
 * Status of a bd_gl_dataupgrade row: WAIT until the upgrade task has run it, then SUCCESS or FAIL.
 * getValue is the text stored in the row's status field.
 */
package kd.fi.bd.business.service.dataupgrade.enums;

public enum DataUpgradeStatus {
    WAIT("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String value;

    DataUpgradeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
