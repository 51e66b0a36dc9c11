/*
 * One accounting period of the bd_period base data: its number and name, the period type and year
 * it belongs to, its position in the year, its begin and end dates, and whether it is an
 * adjustment period. The property names are the bd_period fields it is read from.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Each property annotation below maps a getter to the bd_period field of the same name, and the
 * framework fills the setter of that getter when it reads a period.
 */
@DataEntityTypeAttribute(name = "bd_period")
public class PeriodVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The numeric fields are primitives, so a period that was never filled reads as id 0, year 0,
     * number 0 and not an adjustment period.
     */
    private long id;
    private String number;
    private String name;
    private long periodTypeId;
    private int periodYear;
    private int periodNumber;
    private Date beginDate;
    private Date endDate;
    private boolean adjustPeriod;

    /**
     * The id is the primary key of the bd_period row.
     */
    @SimplePropertyAttribute(name = "id", isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The periodtype field is read as a plain long id, not as a loaded period-type object.
     */
    @SimplePropertyAttribute(name = "periodtype")
    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    @SimplePropertyAttribute(name = "periodyear")
    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }

    /**
     * The period's position within its year.
     */
    @SimplePropertyAttribute(name = "periodnumber")
    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    @SimplePropertyAttribute(name = "begindate")
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * End date as stored; whether it is inclusive is decided by the callers that compare against
     * it.
     */
    @SimplePropertyAttribute(name = "enddate")
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * True marks an adjustment period, which callers may need to skip when they walk regular
     * periods.
     */
    @SimplePropertyAttribute(name = "isadjustperiod")
    public boolean isAdjustPeriod() {
        return adjustPeriod;
    }

    public void setAdjustPeriod(boolean adjustPeriod) {
        this.adjustPeriod = adjustPeriod;
    }

    @Override
    public String toString() {
        // The name is left out of this text, so two periods with different names can print the
        // same.
        return "PeriodVO{id=" + id + ", number=" + number + ", periodTypeId=" + periodTypeId + ", periodYear=" + periodYear
                + ", periodNumber=" + periodNumber + ", beginDate=" + beginDate + ", endDate=" + endDate
                + ", adjustPeriod=" + adjustPeriod + '}';
    }
}
