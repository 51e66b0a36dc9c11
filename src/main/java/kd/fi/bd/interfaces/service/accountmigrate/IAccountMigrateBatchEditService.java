package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;

/**
 * 科目迁移批量修改服务
 */
public interface IAccountMigrateBatchEditService {
    /**
     * 将选择的数据构建弹出批量编辑框
     *
     * @param dataList 数据id集合
     * @return 批量编辑弹出框对象
     */
    FormShowParameter buildBatchEditFormShowParameter(List<Object> dataList);

    /**
     * 根据不同的弹出框提取需要进行数据修改的ids
     */
    List<Long> extractIdsToUpdateFromFormShowParameter(FormShowParameter showParameter);

    /**
     * 批量修改数据
     *
     * @param idsToUpdate 需要更新的数据ids
     * @param fieldKey    需要更新的字段
     * @param selectData  选中的数据
     */
    OperationResult doBatchEdit(List<Long> idsToUpdate, String fieldKey, Object selectData);


}
