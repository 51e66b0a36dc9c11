/*
 * Gates in-memory computing on the IMCConfig switch. existOrSubmitRepoInitTask reports whether the
 * repository for a table and version already exists, and otherwise starts an asynchronous build.
 * fireAccDataChange records a new version when account data changes.
 */
package kd.fi.bd.interfaces.service.account.imc;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.account.imc.impl.IMCAccInitServiceImpl;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoService;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;

public class InMemComputingDataHelper {

    /**
     * 判断是否已经存在且初始化完毕《内存计算对象》，否则提交构建任务
     * true: 已经存在且初始化完毕
     * false: 不存在或需要构建最新
     * */
    public static boolean existOrSubmitRepoInitTask(long accTableId,long version){
        // 是否启动配置
        if (!IMCConfig.ENABLE_IN_MEM_COMPUTING.getBoolean()) {
            return false;
        }
        ImcRepoService REPO_SVC = BDGLServiceFactory.getService(ImcRepoService.class);
        // 是否已存在仓库
        if (REPO_SVC.existsRepo(accTableId,version)) {
            return true;
        }
        // 提交构建任务
        IMCAccInitService imcAccInitService = new IMCAccInitServiceImpl(accTableId, version);
        // False is returned as soon as the build is submitted, so the caller does not wait and
        // cannot use the repository on this call.
        imcAccInitService.submitInitTask();
        return false;
    }


    /**
     * 科目数据变化时插入新版本
     * */
    public static void fireAccDataChange(long accTableId) {
        // 是否启动
        if (!IMCConfig.ENABLE_IN_MEM_COMPUTING.getBoolean()) {
            return;
        }
        // Table ids of zero or below are ignored.
        if (accTableId > 0) {
            // 新建事务
            try (TXHandle txHandle = TX.requiresNew()) {
                // 插入版本数据
                IMCVersionDAO VERSION_DAO = BDGLServiceFactory.getService(IMCVersionDAO.class);
                // This runs in a transaction separate from the caller's, opened by TX.requiresNew
                // and ended when the try block closes the handle.
                VERSION_DAO.insertNewVersion(accTableId);
            }
        }
    }

}
