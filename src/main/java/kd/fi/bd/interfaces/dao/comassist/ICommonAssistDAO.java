/*
 * Declares an empty DAO contract for common assist data.
 */
package kd.fi.bd.interfaces.dao.comassist;

public interface ICommonAssistDAO {
}
