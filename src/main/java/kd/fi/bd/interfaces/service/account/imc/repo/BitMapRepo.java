/*
 * Read view of the account bitmaps: each query returns a RoaringBitmap whose set bits are the
 * account indexes matching one org, number, assist type, date bound or flag, plus the account
 * number tree. Extending Serializable lets an implementation be stored and reloaded as a whole.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.io.Serializable;
import java.util.Date;

import kd.fi.bd.interfaces.service.account.imc.model.AccountTree;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;

import org.roaringbitmap.RoaringBitmap;

public interface BitMapRepo extends Repo, Serializable {

    /**
     * 组织使用科目
     * @param orgId 组织ID
     */
    RoaringBitmap getOrgBitMap(long orgId);

    /**
     * 全局科目
     */
    RoaringBitmap getGlobalAccountBitMap();

    /**
     * 排除使用组织
     * @param orgId 组织ID
     */
    RoaringBitmap getOrgExcBitMap(long orgId);

    RoaringBitmap getNumberBitMap(String number);

    AccountTree getAccountTree();

    RoaringBitmap getAssistTypeBitMap(String assistTypeNumber);

    /**
     * In BitMapRepoImpl this unions every bitmap whose start date is on or before the given date.
     */
    RoaringBitmap getStartDateBitMap(Date date);

    /**
     * In BitMapRepoImpl this unions every bitmap whose end date is on or after the given date.
     */
    RoaringBitmap getEndDateBitMap(Date date);

    RoaringBitmap getLeafBitMap();

    RoaringBitmap getEnableBitMap();

    RoaringBitmap getJournalBitMap();

    RoaringBitmap getBankBitMap();

    RoaringBitmap getCashBitMap();

    RoaringBitmap getCashEquivalentBitMap();

    RoaringBitmap getManualBitMap();

    /**
     * 根据枚举类型返回对应的二性质BitMap
     */
    RoaringBitmap getBinaryBitMapByType(IMCProp type);
}
