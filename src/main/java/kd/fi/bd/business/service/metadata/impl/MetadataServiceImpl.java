/*
 * Metadata deploys happen inside one transaction and are followed by a rebuild of the runtime
 * metadata of every affected form. Resource files are read from the classpath under "metadata/"
 * and deserialized with DcxmlSerializer. modify parses design XML only when some parameter
 * applies, and writes it back only then. Lookups are cached per thread (containsDbProperty) or in
 * an entity-local cache keyed by table name (findEntityIdTableName).
 */
package kd.fi.bd.business.service.metadata.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.ThreadCacheKey;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.MetadataFile;
import kd.fi.bd.business.service.metadata.enums.MulLang;
import kd.fi.bd.business.service.metadata.utils.XMLUtil;
import kd.fi.bd.interfaces.service.CacheService;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;

public class MetadataServiceImpl implements IMetadataService {

    @Override
    public void deployMetadata(List<DeployMetadata> deployMetadataList) {
        // Joins a surrounding transaction or opens a new one, so every deploy and rebuild below
        // commits or rolls back together.
        try (TXHandle tx = TX.required()) {
            try {
                // A set, so a form touched by several deployments is cleared and rebuilt only
                // once.
                Set<String> subFormIds = new HashSet<>(deployMetadataList.size());
                for (DeployMetadata deployMetadata : deployMetadataList) {
                    MetadataDao.deployMetadata(deployMetadata, deployMetadata.getBizunitId(), deployMetadata.getBizappId());
                    // Multilanguage deployments are saved to the database but add no form ids to
                    // rebuild.
                    if (deployMetadata.isMultilanguage()) {
                        continue;
                    }
                    for (AbstractDesignMeta abstractDesignMeta : deployMetadata.getDesignMetas()) {
                        if (abstractDesignMeta instanceof DesignMeta) {
                            DesignMeta designMeta = (DesignMeta) abstractDesignMeta;
                            // Design metas with dev type "2" are collected by their master id
                            // rather than their own id, so the rebuild works on the master form.
                            if ("2".equalsIgnoreCase(designMeta.getDevType())) {
                                subFormIds.add(designMeta.getMasterId());
                                continue;
                            }
                            subFormIds.add(designMeta.getId());
                        }
                    }
                }
                // Cached runtime metadata of the collected forms is cleared first, and then each
                // form is rebuilt from the metadata just deployed.
                MetadataDao.clearSubRuntimeMeta(new ArrayList<>(subFormIds));
                for (String metaId : subFormIds) {
                    MetadataDao.rebuildRuntimeMetaById(metaId);
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so a failure in any deploy
                // or rebuild undoes the whole batch.
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    public DeployMetadata deserializeFromString(String xmlContent) {
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        // Primary key values in collections are ignored during deserialization.
        dcxmlSerializer.setColloctionIgnorePKValue(true);
        return (DeployMetadata) dcxmlSerializer.deserializeFromString(xmlContent, null);
    }

    @Override
    public List<DeployMetadata> loadMetadataFromResource(MetadataFile metadataFile) {
        // Sized for the base file plus a typical single language file.
        List<DeployMetadata> result = new ArrayList<>(2);
        String formNumber = metadataFile.getFormNumber();
        String subDir = metadataFile.getSubDir();
        // The base ".dym" file is always the first element, and language files follow in
        // getMulLang order. For example, formNumber "x" with subDir "a/" loads "metadata/a/x.dym".
        result.add(this.load(subDir, formNumber + ".dym"));
        MulLang[] mulLang = metadataFile.getMulLang();
        if (mulLang != null) {
            for (MulLang lang : mulLang) {
                result.add(this.load(subDir, lang.getMetadataFileName(formNumber)));
            }
        }
        return result;
    }

    private DeployMetadata load(String subDir, String fileName) {
        String path;
        // subDir is appended directly after "metadata/", so any separator it needs must already be
        // part of subDir. An empty subDir gives "metadata/" + fileName.
        if (StringUtils.isNotEmpty(subDir)) {
            path = "metadata/" + subDir;
        } else {
            path = "metadata/";
        }
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path + fileName)) {
            // A missing resource fails fast with the file name rather than passing null on to the
            // serializer.
            if (inputStream == null) {
                throw new IllegalArgumentException("not find " + "metadata: " + fileName);
            }
            return deserializeFromString(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures are wrapped as unchecked exceptions, so callers need no checked
            // handling.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void modify(DeployMetadata deployMetadata, IModifyParam... modifyParams) {
        for (AbstractDesignMeta designMeta : deployMetadata.getDesignMetas()) {
            // One document per design meta; it stays null until some parameter accepts this meta.
            Document document = null;
            try {
                for (IModifyParam modifyParam : modifyParams) {
                    boolean modifiable = modifyParam.modifiable(designMeta);
                    if (modifiable) {
                        // 延迟解析
                        if (document == null) {
                            document = XMLUtil.parseString(designMeta.getDataXml());
                        }
                        // Every accepting parameter edits the same parsed document, so edits
                        // accumulate in the order of modifyParams.
                        XMLUtil.updateNodeValue(document, modifyParam.getModifyArgs());
                    }
                }
                // 如果修改了
                if (document != null) {
                    // Untouched metas keep their original XML string, with no reserialization.
                    designMeta.setDataXml(XMLUtil.xmlToString(document));
                }
            } catch (DocumentException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean containsDbProperty(String entityNumber, String property) {
        // The result is cached per entity and property in the current thread, so repeated checks
        // skip the metadata lookup.
        return (Boolean) ThreadCache.get(ThreadCacheKey.getEntityContainsDbPropertyKey(entityNumber, property), () -> {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DynamicProperty dynamicProperty = entityType.getProperty(property);
            // True only when the property exists and has a non-empty alias, which marks it as
            // backed by a database column.
            return dynamicProperty != null && StringUtils.isNotEmpty(dynamicProperty.getAlias());
        });
    }

    @Override
    public List<String> findEntityIdTableName(String tableNumber) {
        CacheService<String, List<String>> cacheService = getCacheService();
        // Cache key per table name; results for different tables never mix.
        String key = "findEntityIdTableName_" + tableNumber;
        return cacheService.getOrLoadSync(key, () -> {
            List<String> result = new ArrayList<>(10);
            // The table name is lowercased with the English locale before matching the "tablename"
            // column, so the lookup does not depend on the case of tableNumber.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_entityobject", "id", new QFilter("tablename", "=",
                    tableNumber.toLowerCase(Locale.ENGLISH)).toArray(), "")) {
                for (Row row : dataSet) {
                    result.add(row.getString("id"));
                }
            }
            // An empty list is returned and cached when no entity uses the table.
            return result;
        }, -1);
    }

    @Override
    public <T extends IDataEntityProperty> T findProperty(String entityId, String propertyName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        // Unchecked cast: the caller's T must match the actual property type, otherwise a
        // ClassCastException is thrown at the call site.
        return (T) entityType.findProperty(propertyName);
    }

    private <T> CacheService<String, T> getCacheService() {
        // A new service object is created on each call; cached entries are shared under the
        // "bos_entityobject" entity.
        return new EntityLocalCacheService<>("bos_entityobject");
    }
}
