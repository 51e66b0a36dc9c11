package kd.fi.bd.interfaces.service.account.imc;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.business.service.account.AccountQueryTemplate;
import kd.fi.bd.exception.MemoryCalException;

/**
 * 查询科目服务
 * */
public interface IMCComputingService {


    /**
     * 根据查询模版 查询账号内部标识
     * */
    Set<Long> queryAccountIds(AccountQueryTemplate qTemplate) throws MemoryCalException;

    /**
     * 根据查询模版 查询账号主数据标识
     * */
    Set<Long> queryAccountMIds(AccountQueryTemplate qTemplate) throws MemoryCalException;

    /**
     * 根据查询模版 查询账号内部标识和主数据标识
     * @param qTemplate
     * return List<(账号内部标识,主数据标识)>
     * */
    List<Tuple<Long,Long>> queryAccountIdsAndMIdList(AccountQueryTemplate qTemplate) throws MemoryCalException;

    /**
     * 根据查询模版 查询账号编码
     * */
    Set<String> queryAccountNumbers(AccountQueryTemplate qTemplate) throws MemoryCalException;

}
