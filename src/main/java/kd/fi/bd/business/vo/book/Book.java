/*
 * Immutable, serializable pair of organization ID and book type ID, compared by value so it can
 * serve as a map key or set element.
 */
package kd.fi.bd.business.vo.book;

import java.io.Serializable;
import java.util.Objects;

/**
 * 简单的账簿信息
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 6565628651967380036L;
    private final long orgId;
    private final long bookTypeId;

    public Book(long orgId, long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires exactly the same class, so an instance of a subclass never equals a
        // Book, and both IDs must match.
        if (o == null || getClass() != o.getClass())
            return false;
        Book that = (Book) o;
        return orgId == that.orgId && bookTypeId == that.bookTypeId;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields that equals compares, which keeps equal books
        // in the same hash bucket.
        return Objects.hash(orgId, bookTypeId);
    }

    @Override
    public String toString() {
        return "SimpleBook{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                '}';
    }
}
