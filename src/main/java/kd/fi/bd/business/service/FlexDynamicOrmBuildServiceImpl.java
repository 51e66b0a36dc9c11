package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;

/**
 * The registered implementation of IFlexDynamicOrmBuildService.
 */
public class FlexDynamicOrmBuildServiceImpl implements IFlexDynamicOrmBuildService {
}
