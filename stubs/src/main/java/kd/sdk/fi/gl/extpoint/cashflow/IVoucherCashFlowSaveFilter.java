// Stand-in for the platform's cash-flow save extension point: a plug-in lists the source combinations whose vouchers skip preset calculation on save.
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.List;

public interface IVoucherCashFlowSaveFilter {
    List<VoucherPresetFilterParam> getExcludedDimensions();
}
