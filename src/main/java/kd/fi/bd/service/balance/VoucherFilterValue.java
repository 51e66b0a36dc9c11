/*
 * Immutable holder for a resolved filter value, such as an enhancer's id list.
 */
package kd.fi.bd.service.balance;

public class VoucherFilterValue<T> {

    private final T value;

    public VoucherFilterValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
