/*
 * Wraps a long-number string and builds a prefix-match filter on longnumber from it.
 */
package kd.fi.bd.business.vo;

import kd.bos.orm.query.QFilter;

/**
 * 科目长编码 -- 查询子科目时使用
 */
public class AccLongNum {

    private final String oriLongNum;


    public AccLongNum(String longNum) {
        this.oriLongNum = longNum;
    }

    /**
     * 返回一个过滤器 条件为 以当前长编码开头的科目
     */
    public QFilter getChildFilter(){
        // 长编码中的反斜杠需转义
        return QFilter.of("longnumber like ?", oriLongNum.replace("\\", "\\\\") + "%");
    }

    @Override
    public String toString() {
        return oriLongNum;
    }
}
