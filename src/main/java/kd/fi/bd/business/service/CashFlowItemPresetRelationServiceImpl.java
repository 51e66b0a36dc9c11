package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;

/**
 * The registered implementation of ICashFlowItemPresetRelationService.
 */
public class CashFlowItemPresetRelationServiceImpl implements ICashFlowItemPresetRelationService {
}
