package kd.fi.bd.interfaces.service.account.imc;

import java.util.Set;

import kd.fi.bd.business.service.account.AccountQueryTemplate;
import kd.fi.bd.interfaces.service.account.imc.repo.IMCRepo;

import org.roaringbitmap.RoaringBitmap;

/**
 * 根据查询模版 查询账号位图
 * */
public interface ICalculateBitMapService {

    /**
     * 根据查询模版 查询账号位图
     * */
    RoaringBitmap calculateBitMapByTemplate(IMCRepo repo, AccountQueryTemplate qTemplate);

    /**
     * 根据位图 查询账号编码
     * */
    Set<String> calculateAccNumberByTemplate(IMCRepo repo, RoaringBitmap bitMap);


}
