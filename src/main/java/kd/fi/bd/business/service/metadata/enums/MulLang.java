/*
 * Languages a form's metadata can ship extra files for. The language file of a form is
 * <formNumber>_<language code>.dym next to its base .dym file.
 */
package kd.fi.bd.business.service.metadata.enums;

public enum MulLang {
    ZH_CN("zh_CN"),
    ZH_TW("zh_TW"),
    EN_US("en_US");

    private final String code;

    MulLang(String code) {
        this.code = code;
    }

    public String getMetadataFileName(String formNumber) {
        return formNumber + "_" + code + ".dym";
    }
}
