// Stand-in for the platform's form design metadata: adds the dev type and the master form id, kept as set.
package kd.bos.metadata;

public class DesignMeta extends AbstractDesignMeta {
    private static final long serialVersionUID = 1L;

    private String devType;
    private String masterId;

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }
}
