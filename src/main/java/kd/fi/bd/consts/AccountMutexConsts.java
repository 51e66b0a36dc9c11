package kd.fi.bd.consts;

/**
 * 科目集合互斥控制参数的常量类
 */
public class AccountMutexConsts {

	// 实体主键
	public final static String MUTEX_DATAOBJID = "dataObjId";
	// 互斥分类
	public final static String MUTEX_GROUPID = "groupId";
	// 实体标识
	public final static String MUTEX_ENTITYKEY = "entityKey";
	// 操作标识
	public final static String MUTEX_OPERATIONKEY = "operationKey";
	// 是否严格模式
	public final static String MUTEX_ISSTRICT = "isStrict";
	// 默认通用分类标识，默认为：默认网络控制
	public final static String VALUE_DEFAULT_GROUP_ID = "default_netctrl";
}
