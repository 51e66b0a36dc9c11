package kd.fi.bd.business.service.associatedaccount;

import kd.fi.bd.interfaces.service.IAssociatedAccountService;

/**
 * The registered implementation of IAssociatedAccountService.
 */
public class AssociatedAccountServiceImpl implements IAssociatedAccountService {
}
