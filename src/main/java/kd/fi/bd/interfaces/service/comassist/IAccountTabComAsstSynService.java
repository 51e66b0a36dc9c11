/*
 * Declares one entry point that takes the accounting items grouped under long keys as a map of
 * sets and synchronises them with the accounting-table ledger.
 */
package kd.fi.bd.interfaces.service.comassist;

import java.util.Map;
import java.util.Set;

import kd.fi.bd.vo.CommonAssistVO;

public interface IAccountTabComAsstSynService {

    /**
     * 跟同步信息：初始化加载数据；会计科目台账经初始化等
     * @param comAssistMap 核算项目VO对象
     *
     * 功能说明：
     * 1、初始化计算：关闭核算体系时把将“关闭”的科目行组织，
     *                从科目台账表中统计，同时审核状态为核算引擎已审核和已审核，
     *                同步时是否需要根据日期进行筛选数据（初始化应该不需要用",财务年度”作为筛选条件），
     *                如果汇总的结果未空的时候，需要标示出来，财务协助人员应该处理掉
     * 2、如果汇总返回结果未空时不能关闭“核算体系”
     * 2、初始化重算完成的时候，需要给会计科目台账表的核算体系 = 关闭的数据更新为相应的行组织
     */
    void synData(Map<Long, Set<CommonAssistVO>> comAssistMap);
}
