// Stand-in for the platform's application-parameter key: app id, view type, org and booking org.
package kd.bos.entity.param;

import java.util.Objects;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookOrgId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookOrgId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookOrgId = actBookOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getActBookOrgId() {
        return actBookOrgId;
    }

    public void setActBookOrgId(Long actBookOrgId) {
        this.actBookOrgId = actBookOrgId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppParam)) {
            return false;
        }
        AppParam p = (AppParam) o;
        return Objects.equals(appId, p.appId) && Objects.equals(viewType, p.viewType)
            && Objects.equals(orgId, p.orgId) && Objects.equals(actBookOrgId, p.actBookOrgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, viewType, orgId, actBookOrgId);
    }
}
