/*
 * Work that ShareLockExcutor runs while it holds the org/account-table share lock, inside one
 * transaction. It declares no checked exception, so the executor can rethrow whatever it throws.
 */
package kd.fi.bd.accounttableref;

@FunctionalInterface
public interface ILockHandler<T> {

    T handle();
}
