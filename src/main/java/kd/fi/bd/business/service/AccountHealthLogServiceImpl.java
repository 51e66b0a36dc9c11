package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.AccountHealthLogService;

/**
 * The registered implementation of AccountHealthLogService.
 */
public class AccountHealthLogServiceImpl implements AccountHealthLogService {
}
