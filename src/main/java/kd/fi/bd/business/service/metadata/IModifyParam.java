/*
 * One edit that IMetadataService.modify applies to design metadata XML: modifiable picks the design
 * metas it applies to, and getModifyArgs gives the new node values, keyed by node path (see
 * XMLUtil.updateNodeValue).
 */
package kd.fi.bd.business.service.metadata;

import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;

public interface IModifyParam {

    boolean modifiable(AbstractDesignMeta designMeta);

    Map<String, String> getModifyArgs();
}
