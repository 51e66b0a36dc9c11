/*
 * One assist dimension to add to an account: the id of its assist type (bd_asstacttype).
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class AssistEntryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    public AssistEntryVO(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "AssistEntryVO{id=" + id + '}';
    }
}
