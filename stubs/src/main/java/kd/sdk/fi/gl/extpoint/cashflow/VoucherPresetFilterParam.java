// Stand-in for the platform's cash-flow preset dimension: a source type with an optional source bill type (null means every bill type of that source).
package kd.sdk.fi.gl.extpoint.cashflow;

import java.io.Serializable;
import java.util.Objects;

public class VoucherPresetFilterParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sourceType;
    private final String sourceBillType;

    public VoucherPresetFilterParam(String sourceType, String sourceBillType) {
        this.sourceType = sourceType;
        this.sourceBillType = sourceBillType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    // This entry (an exclusion) covers the given combination: same source type, and same bill type unless this entry leaves it open.
    public boolean matches(VoucherPresetFilterParam param) {
        if (param == null || !Objects.equals(sourceType, param.sourceType)) {
            return false;
        }
        return sourceBillType == null || sourceBillType.equals(param.sourceBillType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VoucherPresetFilterParam)) {
            return false;
        }
        VoucherPresetFilterParam p = (VoucherPresetFilterParam) o;
        return Objects.equals(sourceType, p.sourceType) && Objects.equals(sourceBillType, p.sourceBillType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, sourceBillType);
    }

    @Override
    public String toString() {
        return "VoucherPresetFilterParam{sourceType=" + sourceType + ", sourceBillType=" + sourceBillType + '}';
    }
}
