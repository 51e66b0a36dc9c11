/*
 * Holds numbered, multi-language message templates for account control checks, and builds readable
 * error text from them. Codes 1 to 16 compare an account with the same account at a superior
 * organization. Codes 17 to 32 compare an account with its parent account within the current
 * organization. Codes 33 to 42 report structure, permission and change-not-allowed problems. A
 * caller collects failed checks as a map from code to a JSON array of arguments, and
 * getControlMessage turns that map into one newline-separated message.
 */
package kd.fi.bd.accountmigrate.enums;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bd.enums.MultiLangEnumBridge;

/**
 * Each constant pairs a numeric string code with a bridge holding a template, a resource ID and a
 * system type. The numbered placeholders (%1$s, %2$s, ...) are filled from the argument list in
 * the order given in the comment above each constant. Codes run from "1" to "42" with no
 * duplicates, so a code matches at most one constant.
 */
public enum AccountControlTips {
    /*
       1：录入方向和上级组织设置不一致
         %1$s【上级组织】；
         %2$s【科目名称】；
         %3$s【录入方向名称】；
         %4$s【当前组织】；
         %5$s【录入方向名称】。
     */
    SUPORG_DIRECRION("1", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”的录入方向为%3$s，当前组织（%4$s）的此科目为%5$s。",
            "AccountControlTips_0", "fi-bd-common")),

    /*
        2 控制级次和上级组织不一致
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【控制级次名称】；
          %4$s【当前组织】；
          %5$s【控制级次名称】。
     */
    SUPORG_CONTROLLEVEL("2", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”的控制级次为%3$s，当前组织（%4$s）的此科目为%5$s。",
            "AccountControlTips_1", "fi-bd-common")),

    /*
        3
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISALLOWCA("3", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”不允许公司增加下级科目，当前组织（%3$s）的此科目允许。",
            "AccountControlTips_2", "fi-bd-common")),

    /*
        4
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISMANUAL("4", new MultiLangEnumBridge("上级组织“%1$s的%2$s”的科目不允许手工录入，当前组织（%3$s）的此科目允许。",
            "AccountControlTips_3", "fi-bd-common")),

    /*
        5
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISCASH("5", new MultiLangEnumBridge("上级组织（%1$s）的科目“%2$s”是现金科目，当前组织（%3$s）的此科目不是。",
            "AccountControlTips_4", "fi-bd-common")),

    /*
        6
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISBANK("6", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”是银行科目，当前组织（%3$s）的此科目不是。",
            "AccountControlTips_5", "fi-bd-common")),

    /*
        7
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISCASHEQUIVALENT("7", new MultiLangEnumBridge("上级组织（%1$s）的科目“%2$s”是现金等价物类科目，当前组织（%3$s）的此科目不是。",
            "AccountControlTips_6", "fi-bd-common")),

    /*
        8
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISJOURNAL("8", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”勾选了“登日记账”，当前组织（%3$s）的此科目未勾选。",
            "AccountControlTips_7", "fi-bd-common")),

    /*
        9
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISACNOTICE("9", new MultiLangEnumBridge("上级组织（%1$s）的科目“%2$s”勾选了“往来通知”，当前组织（%3$s）的此科目未勾选。",
            "AccountControlTips_8", "fi-bd-common")),

    /*
        10
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ISCHANGECURRENCY("10", new MultiLangEnumBridge("上级组织（%1$s）科目“%2$s”勾选了“期末调汇”，当前组织（%3$s）的此科目未勾选。",
            "AccountControlTips_9", "fi-bd-common")),

    /*
        11
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】；
     */
    SUPORG_ISQTY("11", new MultiLangEnumBridge("上级组织“%1$s”的科目“%2$s”勾选数量核算，当前组织（%3$s）的此科目未勾选。",
            "AccountControlTips_10", "fi-bd-common")),

    /*
        12
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】；
          %4$s【核算所有币种/指定核算币种】。
     */
    SUPORG_NOCURRENCY("12", new MultiLangEnumBridge("上级组织（%1$s）的科目（%2$s）币种核算设置为不核算外币，" +
            "当前组织（%3$s）的此科目币种核算设置为%4$s。",
            "AccountControlTips_11", "fi-bd-common")),

    /*
        13
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【当前组织】。
     */
    SUPORG_ALLCURRENCY("13", new MultiLangEnumBridge("上级组织（%1$s）科目（%2$s）币种核算设置为指定核算币种，" +
            "当前组织（%3$s）的此科目币种核算设置为核算所有币种。",
            "AccountControlTips_12", "fi-bd-common")),

    /*
        14
          %1$s【上级组织】；
          %2$s【科目名称】。
     */
    SUPORG_DESCCURRENCY("14", new MultiLangEnumBridge("上级组织（%1$s）科目（%2$s）指定核算币种，" +
            "则上级币种必须包含下级科目（%2$s）币种。",
            "AccountControlTips_13", "fi-bd-common")),

    /*
        15
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【核算维度】；
          %4$s【当前组织】。
     */
    SUPORG_ACCHECK("15", new MultiLangEnumBridge("上级组织（%1$s）科目（%2$s）核算维度（%3$s）勾选往来核算，" +
            "当前组织（%4$s）的此科目不允许取消勾选。",
            "AccountControlTips_14", "fi-bd-common")),

    /*
        16
          %1$s【上级组织】；
          %2$s【科目名称】；
          %3$s【核算维度】；
          %4$s【当前组织】。
     */
    SUPORG_ASSIST("16", new MultiLangEnumBridge("上级组织（%1$s）科目（%2$s）有'%3$s'核算维度，" +
            "当前组织（%4$s）的此科目未包含该维度。",
            "AccountControlTips_15", "fi-bd-common")),

    /*
        17
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【录入方向名称】；
          %4$s【当前科目】；
          %5$s【录入方向名称】。
     */
    PARENT_DIRECRION("17", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）科目的录入方向为%3$s，" +
            "当前科目（%4$s）为%5$s。",
            "AccountControlTips_16", "fi-bd-common")),

    /*
        18
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【控制级次名称】；
          %4$s【当前科目】；
          %5$s【控制级次名称】。
     */
    PARENT_CONTROLLEVEL("18", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）科目的控制级次为%3$s，" +
            "此科目（%4$s）为%5$s。",
            "AccountControlTips_17", "fi-bd-common")),

    /*
        19
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISALLOWCA("19", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）科目不允许公司增加下级科目，" +
            "此科目（%3$s）允许。",
            "AccountControlTips_18", "fi-bd-common")),

    /*
        20
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISMANUAL("20", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）不允许手工录入，" +
            "此科目（%3$s）允许。",
            "AccountControlTips_19", "fi-bd-common")),

    /*
        21
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISCASH("21", new MultiLangEnumBridge("当前组织（%1$s）：上级科目“%2$s”是现金科目，" +
            "此科目（%3$s）不是。",
            "AccountControlTips_20", "fi-bd-common")),

    /*
        22
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISBANK("22", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）是银行科目，" +
            "此科目（%3$s）不是。",
            "AccountControlTips_21", "fi-bd-common")),

    /*
        23
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISCASHEQUIVALENT("23", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）是现金等价物类科目，" +
            "此科目（%3$s）不是。",
            "AccountControlTips_22", "fi-bd-common")),

    /*
        24
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISJOURNAL("24", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）勾选了“登日记账”，" +
            "此科目（%3$s）未勾选。",
            "AccountControlTips_23", "fi-bd-common")),

    /*
        25
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISACNOTICE("25", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）勾选了“往来通知”，" +
            "此科目（%3$s）未勾选。",
            "AccountControlTips_24", "fi-bd-common")),

    /*
        26
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ISCHANGECURRENCY("26", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）勾选了“期末调汇”，" +
            "此科目（%3$s）未勾选。",
            "AccountControlTips_25", "fi-bd-common")),

    /*
        27
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】；
     */
    PARENT_ISQTY("27", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）勾选数量核算，" +
            "此科目（%3$s）未勾选。",
            "AccountControlTips_26", "fi-bd-common")),

    /*
        28
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】；
          %4$s【核算所有币种/指定核算币种】。
     */
    PARENT_NOCURRENCY("28", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）币种核算设置为不核算外币，" +
            "此科目（%3$s）币种核算设置为%4$s。",
            "AccountControlTips_27", "fi-bd-common")),

    /*
        29
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【当前科目】。
     */
    PARENT_ALLCURRENCY("29", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）币种核算设置为指定核算币种，" +
            "此科目（%3$s）币种核算设置为核算所有币种。",
            "AccountControlTips_28", "fi-bd-common")),

    /*
        30
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【下级科目币种】。
     */
    PARENT_DESCCURRENCY("30", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）指定核算币种，" +
            "则上级币种必须包含下级科目（%3$s）币种。",
            "AccountControlTips_29", "fi-bd-common")),

    /*
        31
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【核算维度】；
          %4$s【当前科目】。
     */
    PARENT_ACCHECK("31", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）的'%3$s'维度勾选往来核算，" +
            "此科目（%4$s）不允许取消勾选。",
            "AccountControlTips_30", "fi-bd-common")),

    /*
        32
          %1$s【当前组织】；
          %2$s【上级科目】；
          %3$s【核算维度】；
          %4$s【当前科目】。
     */
    PARENT_ASSIST("32", new MultiLangEnumBridge("当前组织（%1$s）：上级科目（%2$s）有'%3$s'核算维度，" +
            "此科目（%4$s）未包含该维度。",
            "AccountControlTips_31", "fi-bd-common")),

    /*
        33
          %1$s【组织】；
          %2$s【科目名称】。
     */
    LONGNUMBER("33", new MultiLangEnumBridge("组织：%1$s的%2$s科目，长编码不正确。",
            "AccountControlTips_32", "fi-bd-common")),

    /*
        34
          %1$s【组织】；
          %2$s【科目名称】。
     */
    MISS_PARENT_ACCOUNT("34", new MultiLangEnumBridge("组织：%1$s的%2$s科目，上级科目存在缺失。",
            "AccountControlTips_33", "fi-bd-common")),

    /*
        35
          %1$s【组织】；
          %2$s【科目名称】。
     */
    MISS_SUPORG_ACCOUNT("35", new MultiLangEnumBridge("组织：%1$s的%2$s科目，存在上级组织没有该科目。",
            "AccountControlTips_34", "fi-bd-common")),

    /*
        36
          %s【当前组织】。
     */
    ORG_PERMISSION("36", new MultiLangEnumBridge("当前组织(%s)不允许创建基础数据。",
            "AccountControlTips_35", "fi-bd-common")),

    /*
        37
          %1$s【当前组织】；
          %2$s【科目名称】。
     */
    NO_PARENT("37", new MultiLangEnumBridge("当前组织(%1$s)，%2$s科目无上级科目或未分配上级科目，请先创建上级科目。",
            "AccountControlTips_36", "fi-bd-common")),

    /*
        38
          %s【科目名称】。
     */
    NO_REPATED("38", new MultiLangEnumBridge("科目（%s）: 当前科目已经集成，不在重复集成。",
            "AccountControlTips_37", "fi-bd-common")),

    /*
        39
          %s【科目名称】。
     */
    PLTYPE("39", new MultiLangEnumBridge("科目（%s）: 当前操作不支持修改损益类型。",
            "AccountControlTips_38", "fi-bd-common")),

    /*
        40
          %s【科目名称】。
     */
    ACCOUNT_TYPE("40", new MultiLangEnumBridge("科目（%s）: 当前操作不支持修改科目类型。",
            "AccountControlTips_39", "fi-bd-common")),

    /*
        41
          %s【科目名称】。
     */
    ACCOUNT_TABLE("41", new MultiLangEnumBridge("科目（%s）: 当前操作不支持修改科目表。",
            "AccountControlTips_40", "fi-bd-common")),


    /*
        42
          %s【科目名称】。
     */
    ACCOUNT_NUM("42", new MultiLangEnumBridge("科目（%s）: 当前操作不支持修改科目编码。",
            "AccountControlTips_41", "fi-bd-common"));

    /**
     * Code used as the lookup key in getControlMessage, so callers must pass exactly these
     * strings, for example "36", not a number or a constant name.
     */
    private final String controlType;

    /**
     * Kept per constant and read directly by getControlMessage, which pulls the raw template and
     * resource keys from it rather than the already-loaded text.
     */
    protected MultiLangEnumBridge bridge;

    /**
     * Called only for the constants declared above; the type string becomes the lookup key and the
     * bridge supplies the text.
     */
    AccountControlTips(String type, MultiLangEnumBridge bridge) {
        this.controlType = type;
        this.bridge = bridge;
    }

    /**
     * Returns the string code, such as "15" for SUPORG_ACCHECK, which callers use as the key of
     * the map given to getControlMessage.
     */
    public String getControlType() {
        return controlType;
    }

    /**
     * Loads the template through the bridge without passing any arguments, so the placeholders are
     * not filled by this method; use getControlMessage for filled-in text.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Builds one message from a map whose keys are control codes and whose values are JSON arrays
     * of string arguments. Entries are processed in the map's iteration order, so a LinkedHashMap
     * keeps the caller's order. An empty map gives an empty string. A key that matches no constant
     * is skipped without error.
     */
    public static String getControlMessage(Map<String, String> controlTypeToParams) {
        // Collects the formatted messages; it stays empty until the first matching code is found,
        // which the separator logic below relies on.
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, String> entry : controlTypeToParams.entrySet()) {
            String controlType = entry.getKey();
            // Scans every constant for each entry and does not stop at the first match; because
            // codes are unique this still yields at most one message per entry.
            for (AccountControlTips controlTips : AccountControlTips.values()) {
                if (controlTips.getControlType().equals(controlType)) {
                    // Reads the template, resource ID and system type separately so that the
                    // arguments can be supplied in the same ResManager call that loads the
                    // localized text.
                    MultiLangEnumBridge bridge = controlTips.bridge;
                    String description = bridge.getDescription();
                    String resourceID = bridge.getResourceID();
                    String systemType = bridge.getSystemType();
                    // The entry value must be a JSON array, for example ["Org A","1001 Cash"], and
                    // it should contain one element per placeholder of the matched template, in
                    // placeholder order.
                    List<String> descArgs = SerializationUtils.fromJsonString(entry.getValue(), List.class);
                    // Loads the localized template for the resource ID and system type and passes
                    // the argument list as a varargs array. For code "33", the arguments ["Org
                    // A","1001"] fill %1$s with the organization and %2$s with the account.
                    String message = ResManager.loadKDString(description, resourceID, systemType, descArgs.toArray());
                    // A newline is added only before the second and later messages, so there is no
                    // leading or trailing separator. For example, entries "36" -> ["Org A"] and
                    // "38" -> ["1001"] give the filled code 36 text, a newline, then the filled
                    // code 38 text.
                    msg = msg.length() > 0 ? msg.append("\n").append(message) : msg.append(message);
                }
            }
        }
        // Returns the joined text, or an empty string when no entry matched a known code.
        return msg.toString();
    }
}
