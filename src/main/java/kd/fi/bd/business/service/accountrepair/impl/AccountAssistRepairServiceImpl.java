package kd.fi.bd.business.service.accountrepair.impl;

import kd.fi.bd.interfaces.service.IAccountAssistRepairService;

/**
 * The registered implementation of IAccountAssistRepairService.
 */
public class AccountAssistRepairServiceImpl implements IAccountAssistRepairService {
}
