/*
 * Maps one data version, stored as a row of t_bd_imcdataversion, for a given accounting table; the
 * getter annotations bind each property to its column, with the version number as the primary key
 * FId. The status is kept as the string that VerStatus.val() produces and is read back as an enum
 * through getStatusEnum. The data body is found through dataUrl, and dataMd5 holds its checksum.
 * Rows are read and written through IMCVersionDAO.
 */
package kd.fi.bd.interfaces.service.account.imc.ver;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(
        name = "bd_imcversion" ,
        tableName = "t_bd_imcdataversion",
        dbRouteKey = "fi"
)
public class IMCVersion {

    private long version; // 版本号
    private long accTableId; // 服务于哪个会计体系
    private String status; // 数据状态
    private String desc; // 数据描述信息
    private String dataUrl; // 数据主体路径
    private String dataMd5; // 数据主体校验
    private Date createTime; // 创建时间
    private Date modifyTime; // 最后的修改时间

    /**
     * The getter and setter use the name "ver" while the backing field is version. This pair is
     * the primary key column FId.
     */
    @SimplePropertyAttribute(
            alias = "FId",
            dbType = Types.BIGINT,
            isPrimaryKey = true
    )
    public long getVer() {
        return this.version;
    }

    public void setVer(long id) {
        this.version = id;
    }


    /**
     * Status is stored as CHAR holding an ordinal string, so READY is kept as "2".
     */
    @SimplePropertyAttribute(
            alias = "FStatus",
            dbType = Types.CHAR
    )
    public String getStatus() {
        return this.status;
    }

    /**
     * Returns null when the stored string matches no VerStatus ordinal, and also when status is
     * null.
     */
    public VerStatus getStatusEnum() {
        return VerStatus.valOf(this.status);
    }

    public void setStatus(String status) {
        this.status = status;
    }


    @SimplePropertyAttribute(
            alias = "FDataUrl",
            dbType = Types.VARCHAR
    )
    public String getDataUrl() {
        // Cuts everything up to the first '=' in the whole string, even if that '=' is not the one
        // in "path=". For example, "path=/imc/1" gives "/imc/1". A value without "path=" comes
        // back unchanged.
        if (dataUrl != null && dataUrl.contains("path=")) {
            return dataUrl.substring(dataUrl.indexOf('=') + 1);
        }
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    @SimplePropertyAttribute(
            alias = "FCreateTime",
            dbType = Types.TIMESTAMP
    )
    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    @SimplePropertyAttribute(
            alias = "FAccTableId",
            dbType = Types.BIGINT
    )
    public long getAccTableId() {
        return this.accTableId;
    }

    public void setAccTableId(long accTableId) {
        this.accTableId = accTableId;
    }

    @SimplePropertyAttribute(
            alias = "FDataMd5",
            dbType = Types.VARCHAR
    )
    public String getDataMd5() {
        return this.dataMd5;
    }

    public void setDataMd5(String dataMd5) {
        this.dataMd5 = dataMd5;
    }

    @SimplePropertyAttribute(
            alias = "FModifyTime",
            dbType = Types.TIMESTAMP
    )
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @SimplePropertyAttribute(
            alias = "FDesc",
            dbType = Types.VARCHAR
    )
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        // Keeps at most 255 characters: a 300-character description is cut to its first 255. The
        // argument must not be null, because length() is called on it.
        this.desc = desc.length() < 255 ? desc : desc.substring(0, 255);
    }
}
