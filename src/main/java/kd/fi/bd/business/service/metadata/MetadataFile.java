/*
 * Names a form's metadata files on the classpath: metadata/<subDir><formNumber>.dym, and one
 * language file per MulLang (MulLang.getMetadataFileName). subDir is used as given, so it carries
 * its own trailing "/".
 */
package kd.fi.bd.business.service.metadata;

import kd.fi.bd.business.service.metadata.enums.MulLang;

public class MetadataFile {

    private String formNumber;
    private String subDir;
    private MulLang[] mulLang;

    public MetadataFile() {
    }

    public MetadataFile(String formNumber, String subDir, MulLang... mulLang) {
        this.formNumber = formNumber;
        this.subDir = subDir;
        this.mulLang = mulLang;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getSubDir() {
        return subDir;
    }

    public void setSubDir(String subDir) {
        this.subDir = subDir;
    }

    public MulLang[] getMulLang() {
        return mulLang;
    }

    public void setMulLang(MulLang[] mulLang) {
        this.mulLang = mulLang;
    }
}
