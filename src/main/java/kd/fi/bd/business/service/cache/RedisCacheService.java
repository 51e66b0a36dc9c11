package kd.fi.bd.business.service.cache;

/**
 * Registered in BDGLServiceFactory under its own name; no caller in the module uses a member of it yet.
 */
public class RedisCacheService {
}
