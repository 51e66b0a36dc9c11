/*
 * The data of one organization node in an org tree: the organization's name (the node's id is the
 * org id).
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class OrgVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public OrgVO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "OrgVO{name=" + name + '}';
    }
}
