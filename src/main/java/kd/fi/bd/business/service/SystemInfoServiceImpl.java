package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.ISystemInfoService;

/**
 * The registered implementation of ISystemInfoService.
 */
public class SystemInfoServiceImpl implements ISystemInfoService {
}
