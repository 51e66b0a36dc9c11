/*
 * Implements AddingAssistService by handing tree building, ownership lookup, assist-inclusion
 * checks and business-occurrence checks to BDUtil and BizHappenUtils. It also loads full records
 * for accounts, orgs and assist types through one shared batched loader. The three load methods
 * differ only in the entity name they pass, and each returns a map keyed by id. That map is empty,
 * not null, when given null or no ids. No state is kept between calls apart from the logger.
 */
package kd.fi.bd.accversion;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AddingAssistServiceImpl implements AddingAssistService {

    private static final Log LOG = LogFactory.getLog(AddingAssistServiceImpl.class);

    @Override
    public DynamicObject queryAccountDynObj(long accountId, String ... fields) {
        // Only a null varargs array is rejected, with Guava's IllegalArgumentException. The field
        // names are joined with commas into the select list, and the row is matched on id.
        Preconditions.checkArgument(Objects.nonNull(fields) );
        return QueryServiceHelper.queryOne("bd_accountview", String.join(",", fields) , new QFilter("id" , "=", accountId).toArray());
    }

    @Override
    public BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, long rootOrgId) {
        // The root id is wrapped with Optional.of, so it is always present here, and the int view
        // id is passed on unchanged.
        return BDUtil.buildSubTreeByOrgId(orgViewId, Optional.of(rootOrgId));
    }

    @Override
    public BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String accountNumber, String longnumber, List<Long> useOrgIdList) {
        return BDUtil.buildSubTreeByAccountNumber(accountTableId, accountNumber, longnumber, useOrgIdList);
    }

    @Override
    public Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long rootAccountId, List<Long> useOrgIdList, Date versionDate) {
        return BDUtil.getAllSubLatestAccountInfoInUseOrgRange(rootAccountId, useOrgIdList, versionDate);
    }

    @Override
    public Map<Long, DynamicObject> loadAccountIdDynObjMap(Collection<Long> accountIds) {
        return loadIdDynObjMap(accountIds , "bd_accountview");
    }

    @Override
    public Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds) {
        return loadIdDynObjMap(orgIds , "bos_org");
    }

    @Override
    public Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds) {
        return loadIdDynObjMap(assistIds , "bd_asstacttype");
    }

    @Override
    public Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> orgNumberIdMap, List<AssistEntryVO> addingAssitList) {
        return BDUtil.isAccountIncludeAssist(orgNumberIdMap, addingAssitList);
    }

    @Override
    public Map<Long, Map<Long, Integer>> batchCheckAfterSpecificDate(long accTableId, Map<Long, Set<Long>> orgAccountMap, Date versionDate) {
        return BizHappenUtils.batchCheckBizTypeOnLaterPeriods(accTableId, orgAccountMap, versionDate);
    }

    /**
     * Passes 2000 as the chunk size to BatchProcessUtil and keys each loaded record by its id
     * field. With chunks of that size, 4500 ids would take three load calls of 2000, 2000 and 500.
     * Ids with no matching record are simply absent from the map, and if two records share an id
     * the last one put wins.
     */
    private Map<Long, DynamicObject> loadIdDynObjMap(Collection<Long> ids, String entityName) {
        // A null collection is logged as a count of 0, so the log call never dereferences null.
        LOG.info("loading {} count: {}" , entityName , null == ids ? 0 : ids.size() );
        Map<Long, DynamicObject> result = new HashMap<>(1024);
        // Null or empty input skips loading entirely and returns the empty map.
        if(null != ids && ids.size() > 0 ){
            BatchProcessUtil.batchProcessNoResult(2000 , ids , subIds->{
                DynamicObject[] loadDatas = BusinessDataServiceHelper.load(subIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
                for(DynamicObject x: loadDatas){
                    result.put( x.getLong("id") , x ) ;
                }
            } );
        }
        return result ;
    }

}
