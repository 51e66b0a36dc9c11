/*
 * Book types in which an account table is in effect: the book types of the account books
 * (gl_accountbook) that keep their accounts on that table.
 */
package kd.fi.bd.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountingSysUtil {

    private AccountingSysUtil() {
    }

    public static Set<Long> getEffectiveBookTypeIds(long accTableId) {
        Set<Long> bookTypeIds = new HashSet<>(8);
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype",
                new QFilter("accounttable", "=", accTableId).toArray())) {
            long bookTypeId = book.getLong("bookstype");
            if (bookTypeId != 0L) {
                bookTypeIds.add(bookTypeId);
            }
        }
        return bookTypeIds;
    }
}
