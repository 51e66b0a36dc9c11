package kd.fi.bd.business.service.account;

import kd.fi.bd.interfaces.service.IAccountNormalCheckService;

/**
 * The registered implementation of IAccountNormalCheckService.
 */
public class AccountNormalCheckServiceImpl implements IAccountNormalCheckService {
}
