/*
 * Looks up the id, and the mid paired with it, by position.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

public interface IndexFileRepo extends Repo {

    Long getNthId(int index);

    Long getNthMId(int index);

}
