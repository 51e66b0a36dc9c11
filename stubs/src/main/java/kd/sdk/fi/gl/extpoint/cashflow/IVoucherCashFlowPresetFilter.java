// Stand-in for the platform's cash-flow preset extension point: a plug-in lists the source combinations that preset calculation skips.
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.List;

public interface IVoucherCashFlowPresetFilter {
    List<VoucherPresetFilterParam> getExcludedDimensions();
}
