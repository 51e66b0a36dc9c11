/*
 * Maps account type codes to localized display names. Codes "0" to "7" are the standard types and
 * "A" to "C" the budget types, and each has a supplier that loads its text from the fi-bd-common
 * resources.
 */
package kd.fi.bd.consts;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目类型
 */
public enum AccountTypeEnum {
    //资产 0
	ASSETS("0", () -> ResManager.loadKDString("资产（预置）", "AccountTypeEnum_0",
        "fi-bd-common", new Object[0])),
    //负债 1
	LIABILITIES("1", () -> ResManager.loadKDString("负债（预置）", "AccountTypeEnum_1",
        "fi-bd-common", new Object[0])),
    //权益 2
	RIGHTSINTERESTS("2", () -> ResManager.loadKDString("权益（预置）", "AccountTypeEnum_2",
        "fi-bd-common", new Object[0])),
    //成本 3
	COST("3", () -> ResManager.loadKDString("成本（预置）", "AccountTypeEnum_3",
        "fi-bd-common", new Object[0])),
    //损益 4
	PROFITLOSS("4", () -> ResManager.loadKDString("损益（预置）", "AccountTypeEnum_4",
        "fi-bd-common", new Object[0])),
    //表外 5
	BW("5", () -> ResManager.loadKDString("表外（预置）", "AccountTypeEnum_5",
        "fi-bd-common", new Object[0])),
    //共同6
	COMMON("6", () -> ResManager.loadKDString("共同（预置）", "AccountTypeEnum_6",
        "fi-bd-common", new Object[0])),
    //其它 7
	OTHER("7", () -> ResManager.loadKDString("其它（预置）", "AccountTypeEnum_7",
        "fi-bd-common", new Object[0])),
    //预算收入
	BUDGET_INCOME("A", () -> ResManager.loadKDString("预算收入（预置）", "AccountTypeEnum_8",
	   "fi-bd-common", new Object[0])),
    //预算支出
	BUDGET_EXPENSE("B", () -> ResManager.loadKDString("预算支出（预置）", "AccountTypeEnum_9",
        "fi-bd-common", new Object[0])),
    //预算结余
	BUDGET_SURPLUS("C", () -> ResManager.loadKDString("预算结余（预置）", "AccountTypeEnum_10",
        "fi-bd-common", new Object[0]));

    //类型值
    private final String value;
    //国际化名称提供者
	private final Supplier<String> nameBuilder;

	//构造方法
    AccountTypeEnum(String type, Supplier<String> nameBuilder) {
        // Storing a supplier instead of a loaded string means each getName call performs a fresh
        // lookup, rather than reusing text loaded when the enum was initialized.
        this.value = type;
        this.nameBuilder = nameBuilder;
    }

    //getName方法，返回 国际化 name
    public static String getName(String type) {
		// Scans all eleven constants; matching is exact and case-sensitive, so getName("4")
		// returns the profit and loss label while getName("a") matches nothing.
		for(AccountTypeEnum value: values()){
			if(value.value.equals(type)) {
				return value.nameBuilder.get();
			}
		}
		// Unknown or null codes return an empty string instead of throwing.
		return "";
    }
}
