// Stand-in for the platform's application-parameter key: app id, view type, org and booking org.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookOrgId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookOrgId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookOrgId = actBookOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return "AppParam{appId=" + appId + ", viewType=" + viewType + ", orgId=" + orgId + ", actBookOrgId=" + actBookOrgId + '}';
    }
}
