/*
 * Holds only string and int constants naming the account table entity, its two sets of
 * counterparty assistant entry fields, and the value-source codes, "1" for base data and "2" for
 * assistant data. The two limits allow at most one balance assistant item and two counterparty
 * assistant items.
 */
package kd.fi.bd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目表单据标识及字段
 */
@SdkDeprecated
public class AccountTable implements BaseDataField{
	//单据标识
	public static final String ENTITY = "bd_accounttable";
	//往来辅助分录
	public static final String COM_ASSIST_ENTRY = "comassistentry";
	//往来辅助编码
	public static final String COM_ASSIST_NUMBER = "comassistnumber";
	//往来辅助名称
	public static final String COM_ASSIST_NAME = "comassistname";
	//数值来源
	public static final String COM_ASSIST_VALUE_SOURCE_TYPE = "valuesourcetype";
	//基础资料
	public static final String COM_ASSIST_VALUE_SOURCE = "valuesource";
	//基础资料ID
	public static final String COM_ASSIST_VALUE_SOURCE_ID = "valuesource.id";
	//辅助资料
	public static final String COM_ASSIST_ASSISTANT_VALUE_SOURCE = "assistantvaluesource";
	//辅助资料ID
	public static final String COM_ASSIST_ASSISTANT_VALUE_SOURCE_ID = "assistantvaluesource.id";
	//是否余额
	public static final String IS_BALANCE = "isbalance";
	//是否必录
	public static final String IS_REQUIRE = "isrequire";
	//科目核对
	public static final String ACCHECK = "accheck";
	//序号
	public static final String SEQ = "seq";
	//辅助资料单据标识
	public static final String BOS_ASSISTANT_DETAIL = "bos_assistantdata_detail";
	//数值来源_基础资料
	public static final String BASE_DATA_TYPE = "1";
	//数值来源_辅助资料
	public static final String ASSISTANT_DATA_TYPE = "2";
	/* 余额辅助项最多设置1个 */
	public static final int BALANCE_ASSIST_MAX_COUNT = 1;
	/* 往来辅助项最多设置2个 */
	public static final int COM_ASSIST_MAX_COUNT = 2;

	/**
	 * 往来辅助项分录
	 */
	public static final String COM_ASST_COMASSIST = "comassist";

	/**
	 * 往来辅助项-辅助项名称
	 */
	public static final String COM_ASST_NAME = "comasstname";

	/**
	 * 往来辅助项-数值来源
	 */
	public static final String COM_ASST_VAL_TYPE = "valtype";

	/**
	 * 往来辅助项-基础资料
	 */
	public static final String COM_ASST_VAL_SOURCE ="valsource";

	/**
	 * 往来辅助项-辅助资料
	 */
	public static final String COM_ASST_ASSTANT_TYPE = "asstanttype";

	/**
	 * 配置往来辅助项
	 */
	public static final String ENABLE_COM_ASSIST = "enablecomassist";

	/**
	 * The private constructor blocks instantiation, so these constants, and any declared by
	 * BaseDataField, are read statically through AccountTable.
	 */
	private AccountTable(){}

}
