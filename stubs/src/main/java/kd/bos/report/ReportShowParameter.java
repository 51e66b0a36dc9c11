// Stand-in for the platform's report show parameter: a form show parameter that also keeps a report query parameter.
package kd.bos.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        m.put("filter", queryParam == null || queryParam.getFilter() == null ? null : queryParam.getFilter().getFilterItems());
        return m;
    }
}
