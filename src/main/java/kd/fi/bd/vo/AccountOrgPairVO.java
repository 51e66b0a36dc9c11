/*
 * An account number and org pair, the key object of an assist-adding task result. It is the
 * migration pair under its general name: same fields, same equality on number and org id.
 */
package kd.fi.bd.vo;

import kd.fi.bd.vo.accountmigrate.AccountOrgMigPairVO;

public class AccountOrgPairVO extends AccountOrgMigPairVO {

    private static final long serialVersionUID = 1L;

    public AccountOrgPairVO(String accountNumber, long orgId) {
        super(accountNumber, orgId);
    }
}
