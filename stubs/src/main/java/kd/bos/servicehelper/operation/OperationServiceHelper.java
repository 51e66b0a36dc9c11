// Stand-in for the platform's operation service: save / delete operations on the in-memory store, without validators or plug-ins.
// "save", "submit" and "audit" store the objects; "delete" and "versiondelete" remove them; with the option variable
// isOnlyValidatorWork = "1" nothing is changed (there are no validators); any other operation is reported as failed. Saving an
// account registers its creating org as a user (BaseDataServiceHelper.registerCreateOrgUse).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
        OperateOption option) {
        return run(operationKey, entityName, dataEntities, null, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds,
        OperateOption option) {
        return run(operationKey, entityName, null, pkIds, option);
    }

    private static OperationResult run(String op, String entity, DynamicObject[] objs, Object[] pks,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String key = op == null ? "" : op.toLowerCase();
        boolean validateOnly = option != null && "1".equals(option.getVariables().get("isOnlyValidatorWork"));
        List<Object> ids = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                ids.add(pk);
            }
        } else if (objs != null) {
            for (DynamicObject o : objs) {
                ids.add(o.getPkValue());
            }
        }
        switch (key) {
            case "save":
            case "submit":
            case "audit":
                DynamicObject[] toSave = objs;
                if (toSave == null) {
                    List<DynamicObject> loaded = new ArrayList<>();
                    for (Object pk : ids) {
                        DynamicObject o = EntityStore.find(entity, pk);
                        if (o == null) {
                            result.addErrorMessage("data not found: " + entity + " " + pk);
                        } else {
                            loaded.add(EntityStore.copy(o));
                        }
                    }
                    toSave = loaded.toArray(new DynamicObject[0]);
                }
                if (!validateOnly) {
                    EntityStore.save(entity, toSave);
                    kd.bos.servicehelper.basedata.BaseDataServiceHelper.registerCreateOrgUse(entity, toSave);
                }
                for (DynamicObject o : toSave) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                break;
            case "delete":
            case "versiondelete":
                for (Object pk : ids) {
                    if (EntityStore.find(entity, pk) == null) {
                        result.addErrorMessage("data not found: " + entity + " " + pk);
                        continue;
                    }
                    if (!validateOnly) {
                        EntityStore.remove(entity, pk);
                    }
                    result.getSuccessPkIds().add(pk);
                }
                break;
            default:
                result.addErrorMessage("operation not supported by the stand-in: " + op);
                return result;
        }
        result.setBillCount(ids.size());
        return result;
    }
}
