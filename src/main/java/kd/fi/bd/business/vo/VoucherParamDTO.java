/*
 * One saved business voucher as field control sees it: its id, accounting org, source
 * application id and source bill type.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;

public class VoucherParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed, but the constructor only takes primitives, so these getters never return
     * null.
     */
    private final Long voucherId;
    private final Long orgId;
    private final String sysAppId;
    private final String billType;

    /**
     * The two string arguments are stored as given, with no null or empty check.
     */
    public VoucherParamDTO(long voucherId, long orgId, String sysAppId, String billType) {
        this.voucherId = voucherId;
        this.orgId = orgId;
        this.sysAppId = sysAppId;
        this.billType = billType;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getSysAppId() {
        return sysAppId;
    }

    public String getBillType() {
        return billType;
    }

    @Override
    public String toString() {
        return "VoucherParamDTO{voucherId=" + voucherId + ", orgId=" + orgId + ", sysAppId=" + sysAppId
                + ", billType=" + billType + '}';
    }
}
