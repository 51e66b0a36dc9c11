// Stand-in for the platform's account-table reference: the source and target tables and the account pairs between them.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;

public class AccountTableRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final AccountRef accountRef;

    public AccountTableRef(long oldAccountTableId, long newAccountTableId, AccountRef accountRef) {
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = accountRef;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }
}
