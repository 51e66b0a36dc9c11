/*
 * One version of a cash-flow item (gl_cashflowitem). Versions of one item share its master id (the
 * id of its first version) and number; a version is valid from its start date up to, not
 * including, its end date, and the newest one ends on 2999-12-31. The creating organization and
 * the control strategy decide which organizations may use it; an item may name an assist type and
 * one assist value of it that it is specified for.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Date;

import kd.fi.bd.enums.CashFlowItemType;

public class CashFlowItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long masterId;
    private String number;
    private String name;
    private CashFlowItemType type;
    private Long createOrgId;
    private String ctrlStrategy;
    private Date startDate;
    private Date endDate;
    private Long parentId;
    private boolean leaf;
    private Long assistTypeId;
    private Long assistId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CashFlowItemType getType() {
        return type;
    }

    public void setType(CashFlowItemType type) {
        this.type = type;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Long getAssistTypeId() {
        return assistTypeId;
    }

    public void setAssistTypeId(Long assistTypeId) {
        this.assistTypeId = assistTypeId;
    }

    public Long getAssistId() {
        return assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    @Override
    public String toString() {
        return "CashFlowItemVO{id=" + id + ", masterId=" + masterId + ", number=" + number + ", type=" + type + '}';
    }
}
