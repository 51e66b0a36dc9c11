package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.IAccountAssignService;

/**
 * The registered implementation of IAccountAssignService.
 */
public class AccountAssignServiceImpl implements IAccountAssignService {
}
