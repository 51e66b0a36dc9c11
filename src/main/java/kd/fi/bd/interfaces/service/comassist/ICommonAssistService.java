package kd.fi.bd.interfaces.service.comassist;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.field.ComboItem;
import kd.fi.bd.business.service.comassist.CommonAssistControlMode;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.business.vo.comassist.CommonAssistProperty;
import kd.fi.bd.vo.CommonAssist;

/**
 * 关于核算项目相关的服务
 *
 */
public interface ICommonAssistService {

    /**
     * 判断核算项目是否开启
     * @return boolean
     */
    boolean isCommonAssistEnabled();

    /**
     * 获取最大的核算项目个数
     * @return int
     */
    int getMaxCommonAssistCount();

    /**
     * 获取核算项目的控制模式
     * @return CommonAssistControlMode
     */
    CommonAssistControlMode getControlMode();

    /**
     * 判断某个体系是否开启了核算体系的控制
     * @param accTableId 会计体系ID
     * @return boolean
     */
    boolean isEnableComAssist(long accTableId);

    /**
     * 要求对accTableId 对应的会计体系进行核算项目的控制, 不可控抛异常
     * @param accTableId 会计体系ID
     */
    void requireTableControl(long accTableId);

    /**
     * 要求控制模式为mode, 否则抛异常
     * @param mode 期望的控制模式
     */
    void requireControlMode(CommonAssistControlMode mode);

    /**
     * 获取公共核算项目的对象, 在缓存中取
     * @param propertyId 核算项目属性ID
     * @return CommonAssistProperty
     */
    CommonAssistProperty getProperty(long propertyId);

    /**
     * 获取某个账簿下的公共核算项目, 在缓存中取
     *
     * @param accTableId 会计体系ID
     * @param bookTypeId 账簿ID
     * @return CommonAssistBook
     */
    CommonAssistBook getBook(long accTableId, long bookTypeId);

    /**
     * 获取全部的公共核算项目, 在缓存中取
     * @param accTableId 会计体系ID
     * @param bookTypeId 账簿ID
     * @return List
     */
    List<CommonAssist> getCommonAssists(long accTableId, long bookTypeId);

    /**
     * 生成一个核算项目组的标识
     * @param book 账簿
     * @param groupOption 标识选项
     * @return String
     */
    String getGroupId(CommonAssistBook book, GroupOption groupOption);

    /**
     * 获取一个核算项目组, 可以被应用
     * @param groupId 核算项目的标识
     * @return CommonAssistGroup
     */
    CommonAssistGroup getGroup(String groupId);

    /**
     * 构建一个核算项目组
     * @param comAssistFields 核算项目的引用字段
     * @return CommonAssistGroup
     */
    CommonAssistGroup buildGroup(final Collection<CommonAssistField> comAssistFields);

    /**
     * 批量获取账簿的核算项目
     * @param accTableIds 会计体系
     * @param bookTypeIds 账簿
     * @return List
     */
    List<CommonAssistBook> batchGetBook(Collection<Long> accTableIds, Collection<Long> bookTypeIds);

    /**
     * 批量获取核算项目组的标识
     * @param accTableIds 会计体系
     * @param bookTypeIds 账簿
     * @param groupOption 标识选项
     * @return Table
     */
    Table<Long, Long, String> batchGetGroupId(Collection<Long> accTableIds, Collection<Long> bookTypeIds, GroupOption groupOption);

    /**
     * 批量获取核算项目组
     * @param accTableIds 会计体系
     * @param bookTypeIds 账簿
     * @param groupOption 标识选项
     * @return Table
     */
    Table<Long, Long, CommonAssistGroup> batchGetGroup(Collection<Long> accTableIds, Collection<Long> bookTypeIds, GroupOption groupOption);

    /**
     * 获取组的示意
     * @param accTableIds 会计体系
     * @param bookTypeIds 账簿
     * @param groupOption 标识选项
     * @return List
     */
    List<ComboItem> batchGetGroupComboItem(Collection<Long> accTableIds, Collection<Long> bookTypeIds, GroupOption groupOption);

    // 业务相关的服务处理

    /**
     * 核组织按核算项目组过滤,在组规则里面, 仅过滤出组织可用的
     * @param orgIds 组织ID
     * @param accTableId 会计体系
     * @param groupId 核算项目组
     * @param groupOption 标识选项
     * @return Set
     */
    Set<Long> filterOrgWithGroup(Collection<Long> orgIds, long accTableId, String groupId, GroupOption groupOption);


    /**
     * 会计科目按核算项目组过滤,在组规则里面的换成的的账簿,返回下游可以用的.
     * @param accTableId 会计体系ID
     * @param bookTypeIds 账簿Id
     * @param groupId 核算项目
     * @param groupOption 标识选项
     * @return Set
     */
    Set<Long> filterBookTypeWithGroup(long accTableId, Collection<Long> bookTypeIds, String groupId, GroupOption groupOption);

    /**
     * 获取最大组规则， 等同于寻找最小公倍数
     * @param groups 组规则
     * @return CommonAssistGroup
     */
    Optional<CommonAssistGroup> getMaximalGroup(final Set<CommonAssistGroup> groups);

    /**
     * 获取最大组规则， 等同于寻找最小公倍数
     * @param accTableIds 会计体系ID
     * @param bookTypeIds 账簿ID
     * @param groupOption 标识选项
     * @return CommonAssistGroup
     */
    Optional<CommonAssistGroup> getMaximalGroup(Collection<Long> accTableIds, Collection<Long> bookTypeIds, GroupOption groupOption);

    /**
     * 获取最小组规则, 其他是真子集
     * @param accTableIds 会计体系ID
     * @param bookTypeIds 账簿ID
     * @param groupOption 标识选项
     * @return CommonAssistGroup
     */
    CommonAssistGroup getMinimalGroup(Collection<Long> accTableIds, Collection<Long> bookTypeIds, GroupOption groupOption);

}
