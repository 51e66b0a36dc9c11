/*
 * Opens the dtx_log_report form in a new main tab with its search_xid filter set to the given
 * transaction id, such as the xid a TccDeleteResult carries, so a user can inspect the log of one
 * distributed delete.
 */
package kd.fi.bd.account.ctsy.tcc;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

// 查看Dtx日志
public class AccountVersionDeleteDtxViewer {

    public void showDtxLogReport(String xid, IFormView formView) {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("dtx_log_report");

        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("search_xid", xid);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        reportQueryParam.setFilter(filterInfo);
        reportShowParameter.setQueryParam(reportQueryParam);
        formView.showForm(reportShowParameter);
    }
}
