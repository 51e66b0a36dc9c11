/*
 * Marker for repositories whose resources are released through close.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

public interface Repo extends AutoCloseable {

}
