/*
 * The data of one node in an account tree: the account's id, number and long number. The tree
 * node's id is the account number, so an account tree mirrors the number hierarchy.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class AccountVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String number;

    private final String longNumber;

    public AccountVO(long id, String number, String longNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public String toString() {
        return "AccountVO{id=" + id + ", number=" + number + ", longNumber=" + longNumber + '}';
    }
}
