/*
 * Supplies localized texts for base data export headers, result values and messages. Each is
 * looked up on every call by its key from the fi-bd-common resource project, with the Chinese
 * literal as the default text. Message templates are returned unformatted with positional
 * placeholders, except the E006 text, which is filled in here.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料通用多语言文本资源
 */
public final class BDCommonResource {

	/**
	 * The private constructor keeps this static-only class from being instantiated from outside.
	 */
	private BDCommonResource() {
	}

	public static String getSuccessText() {
		return ResManager.loadKDString("成功", "ExportHeader_0", "fi-bd-common", new Object[0]);
	}

	public static String getFailedText() {
		return ResManager.loadKDString("失败", "ExportHeader_1", "fi-bd-common", new Object[0]);
	}

	public static String getSkipText() {
		return ResManager.loadKDString("跳过", "ExportHeader_2", "fi-bd-common", new Object[0]);
	}

	public static String getDelayText() {
		return ResManager.loadKDString("延迟", "ExportHeader_12", "fi-bd-common", new Object[0]);
	}

	public static String getOrgIdText() {
		return ResManager.loadKDString("组织ID", "ExportHeader_3", "fi-bd-common", new Object[0]);
	}

	public static String getOrgNameText() {
		return ResManager.loadKDString("组织名称", "ExportHeader_4", "fi-bd-common", new Object[0]);
	}

	public static String getAccountIdText() {
		return ResManager.loadKDString("科目ID", "ExportHeader_5", "fi-bd-common", new Object[0]);
	}

	public static String getAccountNumberText() {
		return ResManager.loadKDString("科目编码", "ExportHeader_6", "fi-bd-common", new Object[0]);
	}

	/**
	 * Keys are not sequential: delay uses ExportHeader_12 and the cash flow item number uses
	 * ExportHeader_27. Check a new key against all existing ones before adding it.
	 */
	public static String getCfitemNumberText() {
		return ResManager.loadKDString("现金流量项目编码", "ExportHeader_27", "fi-bd-common", new Object[0]);
	}

	public static String getAccountNameText() {
		return ResManager.loadKDString("科目名称", "ExportHeader_7", "fi-bd-common", new Object[0]);
	}

	public static String getResultText() {
		return ResManager.loadKDString("结果", "ExportHeader_8", "fi-bd-common", new Object[0]);
	}

	public static String getDescriptionText() {
		return ResManager.loadKDString("描述消息", "ExportHeader_9", "fi-bd-common", new Object[0]);
	}

	public static String getMessageCodeText() {
		return ResManager.loadKDString("消息类型编码", "ExportHeader_10", "fi-bd-common", new Object[0]);
	}

	public static String getExecuteOrderText() {
		return ResManager.loadKDString("执行次序", "ExportHeader_11", "fi-bd-common", new Object[0]);
	}

	public static String getOrgText() {
		return ResManager.loadKDString("核算组织名称", "ExportHeader_13", "fi-bd-common", new Object[0]);
	}

	public static String getBookTypeText() {
		return ResManager.loadKDString("账簿类型", "ExportHeader_14", "fi-bd-common", new Object[0]);
	}

	public static String getLocalCurText() {
		return ResManager.loadKDString("本位币", "ExportHeader_15", "fi-bd-common", new Object[0]);
	}

	public static String getSecLocalCurText() {
		return ResManager.loadKDString("第二本位币", "ExportHeader_16", "fi-bd-common", new Object[0]);
	}

	public static String getTrdLocalCurText() {
		return ResManager.loadKDString("第三本位币", "ExportHeader_17", "fi-bd-common", new Object[0]);
	}

	public static String getGrpLocalCurText() {
		return ResManager.loadKDString("集团本位币", "ExportHeader_18", "fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsS001Text() {
		// Returns the raw template, which the caller fills positionally; for example,
		// String.format(text, "1001", "6001") yields a message about organization 1001 and account
		// number 6001.
		return ResManager.loadKDString("组织%1$s不存在编码为%2$s的科目", "MeesageConstants_S001", "fi-bd-common",
				new Object[0]);
	}

	public static String getMessageConstantsS002Text() {
		return ResManager.loadKDString("组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。", "MeesageConstants_S002",
				"fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsS003Text() {
		// Takes three positional arguments: organization, account number, then the creating
		// organization.
		return ResManager.loadKDString("组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。",
				"MeesageConstants_S003", "fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsS004Text() {
		// Has the same three-argument shape as S003, where the third argument is the parent
		// organization that already handled the account.
		return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。",
				"MeesageConstants_S004", "fi-bd-common", new Object[0]);
	}

	public static String getMeesageConstantsS005Text() {
		return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。",
				"MeesageConstants_S005", "fi-bd-common", new Object[0]);
	}

	public static String getMeesageConstantsS006Text() {
		// Has no placeholders and can be shown as is.
		return ResManager.loadKDString("顶层节点不在批量增加核算范围内，继续执行保存操作。",
				"MeesageConstants_S006", "fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsE001Text() {
		return ResManager.loadKDString("版本化日期后已经存在版本化记录。", "MeesageConstants_E001", "fi-bd-common",
				new Object[0]);
	}

	public static String getMessageConstantsE002Text() {
		// Ends with a colon and has no placeholder, so any detail must be concatenated after it.
		return ResManager.loadKDString("版本化日期之后存在业务发生:", "MeesageConstants_E002", "fi-bd-common",
				new Object[0]);
	}

	public static String getMessageConstantsE003Text() {
		return ResManager.loadKDString("由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。",
                "MeesageConstants_E003", "fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsE006Text(String errorMsg, String traceId) {
		// Loads the template and formats it here. With errorMsg "timeout" and traceId "t-1", the
		// template gets timeout in the first slot and t-1 in the second; a null argument prints as
		// null.
		return String.format(
                ResManager.loadKDString("系统异常: %1$s, TraceId: %2$s。", "MeesageConstants_E006", "fi-bd-common", new Object[0]),
				errorMsg, traceId);
	}

	public static String getChangePropText() {
		// Headers 19 to 26 cover change reports: property, use and create organization, added
		// item, quantity, dimension type and modification mode. Key 23 is not used in this class.
		return ResManager.loadKDString("属性", "ExportHeader_19", "fi-bd-common", new Object[0]);
	}

	public static String getUseOrgNameText() {
		return ResManager.loadKDString("使用组织名称", "ExportHeader_20", "fi-bd-common", new Object[0]);
	}

	public static String getCreateOrgNameText() {
		return ResManager.loadKDString("创建组织名称", "ExportHeader_21", "fi-bd-common", new Object[0]);
	}

	public static String getAddText() {
		return ResManager.loadKDString("添加", "ExportHeader_22", "fi-bd-common", new Object[0]);
	}

	public static String getQtyText() {
		return ResManager.loadKDString("数量核算", "ExportHeader_24", "fi-bd-common", new Object[0]);
	}

	public static String getAsstactTypeText() {
		return ResManager.loadKDString("维度类型", "ExportHeader_25", "fi-bd-common", new Object[0]);
	}

	public static String getModifyTypeText() {
		return ResManager.loadKDString("修改方式", "ExportHeader_26", "fi-bd-common", new Object[0]);
	}

	public static String getMessageConstantsE005Text() {
		// Unlike the others, this text comes from the fi-bd-opplugin project under a validator's
		// key, so its translation lives with that project's resources and not with fi-bd-common.
		return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。",
				"AccountViewSaveValidator_181", "fi-bd-opplugin", new Object[0]);
	}

	public static String getSrcAccountIdText() {
		// The last two texts use keys prefixed with BDCommonResource rather than ExportHeader
		// ones.
		return ResManager.loadKDString("源科目id", "BDCommonResource_1", "fi-bd-common",
				new Object[0]);
	}

	public static String getCheckResultText() {
		return ResManager.loadKDString("检查结果", "BDCommonResource_2", "fi-bd-common",
				new Object[0]);
	}
}
