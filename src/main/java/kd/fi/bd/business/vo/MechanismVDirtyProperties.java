/*
 * What changed on a business voucher: the changed properties (header and business entry rows),
 * the seq numbers of deleted business entry rows and of added entry rows.
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MechanismVDirtyProperties {

    private List<IDataEntityProperty> changedProperties = new ArrayList<>(1);
    private List<Integer> deletedEntryRows = new ArrayList<>(1);
    private List<Integer> addedEntryRows = new ArrayList<>(1);

    public List<IDataEntityProperty> getChangedProperties() {
        return changedProperties;
    }

    public void setChangedProperties(List<IDataEntityProperty> changedProperties) {
        this.changedProperties = changedProperties;
    }

    public List<Integer> getDeletedEntryRows() {
        return deletedEntryRows;
    }

    public void setDeletedEntryRows(List<Integer> deletedEntryRows) {
        this.deletedEntryRows = deletedEntryRows;
    }

    public List<Integer> getAddedEntryRows() {
        return addedEntryRows;
    }

    public void setAddedEntryRows(List<Integer> addedEntryRows) {
        this.addedEntryRows = addedEntryRows;
    }
}
