// Stand-in for the platform's deployable metadata package: business unit, app, language flag and design metas, kept as set.
// Its XML form (read by getDCBinder): <DeployMetadata bizunitId=".." bizappId=".." multilanguage="true|false"> with one child per
// design meta, <DesignMeta id=".." masterId=".." devType=".."> (other element names give a plain design meta), whose data XML
// is its single child element (or else its text).
package kd.bos.metadata.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;

public class DeployMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizunitId;
    private String bizappId;
    private boolean multilanguage;
    private List<AbstractDesignMeta> designMetas = new ArrayList<>();

    public String getBizunitId() {
        return bizunitId;
    }

    public void setBizunitId(String bizunitId) {
        this.bizunitId = bizunitId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public boolean isMultilanguage() {
        return multilanguage;
    }

    public void setMultilanguage(boolean multilanguage) {
        this.multilanguage = multilanguage;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }

    public static DcBinder getDCBinder() {
        return DeployMetadata::fromXml;
    }

    private static DeployMetadata fromXml(String xml) {
        Document doc;
        try {
            doc = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("bad deploy metadata XML: " + e.getMessage(), e);
        }
        Element root = doc.getRootElement();
        DeployMetadata m = new DeployMetadata();
        m.setBizunitId(root.attributeValue("bizunitId"));
        m.setBizappId(root.attributeValue("bizappId"));
        m.setMultilanguage(Boolean.parseBoolean(root.attributeValue("multilanguage")));
        for (Element e : root.elements()) {
            AbstractDesignMeta meta;
            if ("DesignMeta".equals(e.getName())) {
                DesignMeta dm = new DesignMeta();
                dm.setMasterId(e.attributeValue("masterId"));
                dm.setDevType(e.attributeValue("devType"));
                meta = dm;
            } else {
                meta = new AbstractDesignMeta() {
                    private static final long serialVersionUID = 1L;
                };
            }
            meta.setId(e.attributeValue("id"));
            List<Element> data = e.elements();
            meta.setDataXml(data.size() == 1 ? data.get(0).asXML() : e.getTextTrim());
            m.getDesignMetas().add(meta);
        }
        return m;
    }
}
