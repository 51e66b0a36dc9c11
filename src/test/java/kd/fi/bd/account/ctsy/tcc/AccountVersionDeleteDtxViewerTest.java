/*
 * Checks that showDtxLogReport opens exactly one dtx_log_report form in a new main tab on the
 * given view, filtered by the transaction id.
 */
package kd.fi.bd.account.ctsy.tcc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.SimpleFormView;
import kd.bos.report.ReportShowParameter;

class AccountVersionDeleteDtxViewerTest {

    @Test
    void showsTheLogReportOfTheTransaction() {
        SimpleFormView view = new SimpleFormView();

        new AccountVersionDeleteDtxViewer().showDtxLogReport("xid-42", view);

        assertEquals(1, view.getShownForms().size());
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("dtx_log_report", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The filter holds only the xid, under the key search_xid, so the report lists that one
        // transaction.
        assertEquals("{search_xid=xid-42}", shown.getQueryParam().getFilter().getFilterItems().toString());
    }
}
