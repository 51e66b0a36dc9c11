package kd.fi.bd.business.service.descacctacttype;

import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;

/**
 * The registered implementation of IDescAsstactTypeGroupService.
 */
public class DescAsstactTypeGroupServiceImpl implements IDescAsstactTypeGroupService {
}
