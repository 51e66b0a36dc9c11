package kd.fi.bd.interfaces.service;

/**
 * Registered in BDGLServiceFactory; no caller in the module uses a member of it yet.
 */
public interface ICashFlowItemPresetRelationService {
}
