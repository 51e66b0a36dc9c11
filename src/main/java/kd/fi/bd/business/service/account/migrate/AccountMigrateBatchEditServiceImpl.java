/*
 * Batch-edits one property of bd_account_migrate records. buildBatchEditFormShowParameter
 * serializes the chosen ids as JSON into the non-modal bd_accmigrate_batchedit form, and
 * extractIdsToUpdateFromFormShowParameter reads them back as Longs inside that form. doBatchEdit
 * checks the property, then loads, sets and saves the records partition by partition in a new
 * transaction. The per-partition save results are merged into one result.
 */
package kd.fi.bd.business.service.account.migrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.extension.Holder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateBatchEditService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.FibdApp;

public class AccountMigrateBatchEditServiceImpl implements IAccountMigrateBatchEditService {
    private final static Log logger = LogFactory.getLog(AccountMigrateBatchEditServiceImpl.class);

    /**
     * idsToUpdate 需要被修改的id列表
     */
    private static final String IDS_TO_UPDATE = "idsToUpdate";

    /**
     * 创建一个打开批量修改表单FormShowParameter
     *
     * @param idsToUpdate needs update 需要批量修改的实体id集合
     */
    @Override
    public FormShowParameter buildBatchEditFormShowParameter(List<Object> idsToUpdate) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bd_accmigrate_batchedit");

        // The ids are stored as a JSON string under the key that
        // extractIdsToUpdateFromFormShowParameter reads back.
        formShowParameter.setCustomParam(IDS_TO_UPDATE, SerializationUtils.toJsonString(idsToUpdate));

        formShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
        return formShowParameter;
    }

    /**
     * 在批量修改表单中，解析需要修改的实体id列表
     */
    @Override
    public List<Long> extractIdsToUpdateFromFormShowParameter(FormShowParameter formShowParameter) {
        String idsToUpdateStr = (String)formShowParameter.getCustomParam(IDS_TO_UPDATE);

        // A missing or empty parameter gives an empty list rather than null.
        if (StringUtils.isEmpty(idsToUpdateStr)) {
            return new ArrayList<>(1);
        }

        return SerializationUtils.fromJsonStringToList(idsToUpdateStr, Long.class);
    }

    @Override
    public OperationResult doBatchEdit(List<Long> idsToUpdate, String editProperty, Object value) {
        // An empty or null id list returns a blank OperationResult without touching the database.
        if (CollectionUtils.isEmpty(idsToUpdate)) {
            return new OperationResult();
        }

        // The type is built from only the edited property, so the loaded objects carry just that
        // field besides what the platform adds.
        DynamicObjectType subDataEntityType =
            EntityMetadataCache.getSubDataEntityType("bd_account_migrate", Collections.singletonList(editProperty));

        DynamicProperty editDynamicProperty = subDataEntityType.getProperty(editProperty); // 需要修改的属性

        // The property must exist and have a non-blank alias; otherwise the edit is rejected
        // before any load.
        if (editDynamicProperty == null || StringUtils.isBlank(editDynamicProperty.getAlias())) {
            throw new KDBizException(
                ResManager.loadKDString("“会计科目集成”实体中找不到%s属性，请选择正确的属性进行修改。", "AccountMigrateBatchEditServiceImpl_0",
                    FibdApp.instance.commonModule(), editProperty));
        }

        Holder<OperationResult> resultHolder = new Holder<>();
        // Opens a new transaction separate from the caller's, so all partitions commit or roll
        // back together.
        try (TXHandle txHandle = TX.requiresNew("doBatchEditAccountMigrate")) {
            try {
                // The id list is processed in partitions sized by HugeInConfig.inThreshold(). Each
                // partition is loaded, given the new value and saved through the save operation.
                BatchProcessUtil.batchProcess(HugeInConfig.inThreshold(), idsToUpdate, partition -> {
                    DynamicObject[] partitionDynObjArray = BusinessDataServiceHelper.load(partition.toArray(), subDataEntityType);
                    for (DynamicObject accountMigrateDynObj : partitionDynObjArray) {
                        editDynamicProperty.setValueFast(accountMigrateDynObj, value);
                    }
                    OperationResult partitionResult =
                        OperationServiceHelper.executeOperate("save", "bd_account_migrate", partitionDynObjArray, OperateOption.create());
                    // The first partition's result is kept and later ones are merged into it. The
                    // success flag becomes the AND of all partitions, so one failed partition
                    // makes the whole result fail.
                    if (resultHolder.get() == null) {
                        resultHolder.set(partitionResult);
                    } else {
                        resultHolder.get().mergeOperateResult(partitionResult);
                        resultHolder.get().setSuccess(resultHolder.get().isSuccess() && partitionResult.isSuccess());
                    }
                    return null;
                });
            } catch (Exception e) {
                logger.error(e);
                // Any exception marks the whole transaction for rollback and is rethrown. A save
                // that reports failure without throwing does not roll back; it only clears the
                // success flag.
                txHandle.markRollback();
                throw e;
            }
        }

        return resultHolder.get();
    }

}
