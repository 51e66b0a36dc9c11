/*
 * The property keys of the account table entity (bd_accounttable) that the common-assist code
 * reads: the common-assist entry and its fields.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

public class AccountTableSchema {

    public static final AccountTableSchema instance = new AccountTableSchema();

    public final Prop comAssistEntry = new Prop("comassistentry");
    public final Prop comAssistNumber = new Prop("comassistnumber");
    public final Prop comAssistName = new Prop("comassistname");
    public final Prop valueSourceType = new Prop("valuesourcetype");
    public final Prop valueSource = new Prop("valuesource");
    public final Prop assistantValueSource = new Prop("assistantvaluesource");
    public final Prop isRequired = new Prop("isrequire");
    public final Prop isBalanced = new Prop("isbalance");
    public final Prop accheck = new Prop("accheck");

    private AccountTableSchema() {
    }
}
