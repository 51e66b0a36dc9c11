package kd.fi.bd.business.service;

import kd.fi.bd.interfaces.service.IExtOrgService;

/**
 * The registered implementation of IExtOrgService.
 */
public class ExtOrgServiceImpl implements IExtOrgService {
}
