/*
 * Edit configuration of one voucher: the fields that stay modifiable (null means the voucher is
 * not locked at all, an empty set locks every controllable field), whether rows may be added
 * (false for vouchers with original business entries) and whether entry rows may be deleted.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Set;

public class VoucherEditConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> modifiableFields;
    private final boolean allowAddRow;
    private final boolean allowDeleteRow;

    public VoucherEditConfigDTO(Set<String> modifiableFields, boolean allowAddRow, boolean allowDeleteRow) {
        this.modifiableFields = modifiableFields;
        this.allowAddRow = allowAddRow;
        this.allowDeleteRow = allowDeleteRow;
    }

    public Set<String> getModifiableFields() {
        return modifiableFields;
    }

    public boolean isAllowAddRow() {
        return allowAddRow;
    }

    public boolean isAllowDeleteRow() {
        return allowDeleteRow;
    }

    @Override
    public String toString() {
        return "VoucherEditConfigDTO{modifiableFields=" + modifiableFields + ", allowAddRow=" + allowAddRow
                + ", allowDeleteRow=" + allowDeleteRow + '}';
    }
}
