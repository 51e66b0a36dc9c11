/*
 * Stores and reads version records of the bd_imcversion entity, one series per account table.
 * insertNewVersion saves a blank record and evicts the cached latest version for that table.
 * queryLastedVer reads the highest-id record for the table, optionally through a local cache held
 * for an hour under the key LastedVer_ plus the table id. saveVersion copies a version's fields
 * onto its stored record. updateStatus moves a version from one status to another only when it
 * still has the expected status.
 */
package kd.fi.bd.business.service.account.imc.impl;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersion;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.interfaces.service.account.imc.ver.VerStatus;

public class IMCVersionDAOImpl implements IMCVersionDAO {

    /**
     * Field names of bd_imcversion; VERSION is the primary key id, so sorting by it descending
     * puts the newest record first.
     */
    public static final String ENTITY = "bd_imcversion";
    public static final String VERSION = "id";
    public static final String ACC_TABLE_ID = "acctableid";
    public static final String STATUS = "status";
    public static final String DATA_URL = "dataurl";
    public static final String DATA_MD5 = "datamd5";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";

    @Override
    public long insertNewVersion(long acctTableId) {
        DynamicObject newVerDyo = BusinessDataServiceHelper.newDynamicObject(ENTITY, true, OperateOption.create());

        newVerDyo.set(ACC_TABLE_ID, acctTableId);
        // Data URL and MD5 start empty and are filled in later through saveVersion.
        newVerDyo.set(DATA_URL, "");
        newVerDyo.set(DATA_MD5, "");
        Object[] res = BusinessDataWriter.save(newVerDyo.getDynamicObjectType(), new Object[] {newVerDyo});
        // Evicts the cached latest version so the next queryLastedVer reloads and sees this row;
        // the key must match the one built in queryLastedVer.
        getEntityCache().delete("LastedVer_" + acctTableId);
        // Returns the id assigned by the save, or -1 when the save returns no object.
        return res.length > 0 ? ((DynamicObject) res[0]).getLong("id") : -1;
    }

    private EntityLocalCacheService<IMCVersion> getEntityCache() {
        // Both the eviction in insertNewVersion and the lookup in queryLastedVer go through this,
        // with the same entity name and key prefix.
        return new EntityLocalCacheService<>(ENTITY);
    }

    @Override
    public Optional<IMCVersion> queryLastedVer(long acctTableId) {
        // Loader takes at most one row, ordered by id descending, so it yields the newest version
        // for the table or null when there is none; the DataSet is closed on both paths.
        Supplier<IMCVersion> lastVerLoader = () -> {
            DataSet ds = QueryServiceHelper.queryDataSet("queryLastedVer", ENTITY,
                VERSION + ", " + ACC_TABLE_ID + ", " + STATUS + ", " + DATA_URL + ", " + DATA_MD5 + ", " + CREATE_TIME,
                new QFilter(ACC_TABLE_ID, "=", acctTableId).toArray(), VERSION + " desc", 1);
            if (ds.hasNext()) {
                // Only id, data URL, create time and status are copied onto the result.
                IMCVersion imcVersion = createIMCVersion(ds.next());
                ds.close();
                return imcVersion;
            }
            ds.close();
            return null;
        };
        // With the flag on, the loaded value is kept for 60 * 60 = 3600 seconds; with it off,
        // every call queries. A null result in either case becomes an empty Optional.
        if (IMCConfig.ENABLE_LASTED_VERSION_LOCAL_CACHE.getBoolean()) {
            IMCVersion lastedVer =
                getEntityCache().getOrLoad("LastedVer_" + acctTableId, lastVerLoader, 60 * 60);
            return Optional.ofNullable(lastedVer);
        } else {
            return Optional.ofNullable(lastVerLoader.get());
        }
    }

    @Override
    public IMCVersion queryByID(long version) {
        // Loads through the ORM type built from the IMCVersion class, not through the entity name,
        // and returns null when nothing is loaded.
        IDataEntityType entityType = OrmUtils.getDataEntityType(IMCVersion.class);
        Object[] data = BusinessDataServiceHelper.load(new Object[] {version}, entityType);
        return data.length > 0 ? (IMCVersion) data[0] : null;
    }

    @Override
    public void saveVersion(IMCVersion version) {
        // Expects the record with this version id to exist already; status, data URL, MD5 and desc
        // are overwritten and then written back with update.
        DynamicObject versionDyo = BusinessDataServiceHelper.loadSingle(version.getVer(), ENTITY);
        versionDyo.set(STATUS, version.getStatus());
        versionDyo.set(DATA_URL, version.getDataUrl());
        versionDyo.set(DATA_MD5, version.getDataMd5());
        versionDyo.set("desc", version.getDesc());
        BusinessDataWriter.update(versionDyo.getDynamicObjectType(), new Object[] {versionDyo});
    }

    @Override
    public List<IMCVersion> queryReadyVersions(long acctTableId) {
        // Returns every READY version of the table, with no ordering and no row limit (-1).
        DataSet ds = QueryServiceHelper.queryDataSet("queryLastedVer", ENTITY,
            VERSION + ", " + ACC_TABLE_ID + ", " + STATUS + ", " + DATA_URL + ", " + DATA_MD5 + ", " + CREATE_TIME,
            new QFilter(ACC_TABLE_ID, "=", acctTableId).and(STATUS, "=", VerStatus.READY.val()).toArray(),
            null, -1);
        // Iterators.transform is lazy, so the list must consume every row before close is called,
        // or the rows are lost.
        List<IMCVersion> versions = Lists.newArrayList(Iterators.transform(ds, this::createIMCVersion));
        ds.close();
        return versions;
    }

    @Override
    public boolean updateStatus(long accTableId, long version, VerStatus fromStatus, VerStatus toStatus) {
        // Works as compare-and-set: the row changes only when its current status equals
        // fromStatus. When two callers race on the same transition, only one gets a count above
        // zero and true.
        int count = DB.update(new DBRoute("fi"),
            "update t_bd_imcdataversion set fstatus = ? where fstatus = ? and fid = ?",
            new Object[] {toStatus.val(), fromStatus.val(), version});
        return count > 0;
    }

    private IMCVersion createIMCVersion(Row verData) {
        IMCVersion imcVersion = new IMCVersion();
        imcVersion.setVer(verData.getLong(VERSION));
        imcVersion.setDataUrl(verData.getString(DATA_URL));
        imcVersion.setCreateTime(verData.getDate(CREATE_TIME));
        imcVersion.setStatus(verData.getString(STATUS));
        return imcVersion;
    }

}
