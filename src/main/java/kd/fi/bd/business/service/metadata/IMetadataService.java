/*
 * Design metadata is loaded, edited and deployed here, and entity metadata is queried. A typical
 * sequence is to load or deserialize DeployMetadata, apply modify parameters to it, and then
 * deploy it. The query methods look up database-backed properties and the entity ids mapped to a
 * table.
 */
package kd.fi.bd.business.service.metadata;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.deploy.DeployMetadata;

public interface IMetadataService {

    void deployMetadata(List<DeployMetadata> deployMetadataList);

    DeployMetadata deserializeFromString(String xmlContent);

    List<DeployMetadata> loadMetadataFromResource(MetadataFile metadataFile);

    void modify(DeployMetadata deployMetadata, IModifyParam... modifyParam);

    boolean containsDbProperty(String entityNumber, String property);

    List<String> findEntityIdTableName(String tableNumber);

    <T extends IDataEntityProperty> T findProperty(String entityId, String propertyName);
}
