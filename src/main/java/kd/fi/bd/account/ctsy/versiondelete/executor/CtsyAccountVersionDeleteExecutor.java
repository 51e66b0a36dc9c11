/*
 * Defines the three phases an account version delete runs in one tenant; each may throw to fail
 * its phase.
 */
package kd.fi.bd.account.ctsy.versiondelete.executor;

import kd.fi.bd.account.ctsy.tcc.CtsyAccountVersionDeleteParam;

public interface CtsyAccountVersionDeleteExecutor {

    void tryDelete(CtsyAccountVersionDeleteParam param) throws Exception;

    void confirmDelete(CtsyAccountVersionDeleteParam param) throws Exception;

    void cancelDelete(CtsyAccountVersionDeleteParam param) throws Exception;
}
