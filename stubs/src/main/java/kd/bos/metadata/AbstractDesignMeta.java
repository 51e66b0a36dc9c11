// Stand-in for the platform's design metadata base: an id and the design XML, kept as set.
package kd.bos.metadata;

import java.io.Serializable;

public abstract class AbstractDesignMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
