/*
 * Builds the assist-adding task tree: one AccountContext per account and org pair, sharing the
 * AssistAddingContext that holds the preloaded data.
 */
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

public class AccountAddingAssistAdapter extends AddingAssistAdapter<AccountContext, AccountVO, AssistAddingContext> {

    @Override
    protected AccountContext getTaskContext(BiTreeNode<String, AccountVO> accountNode, BiTreeNode<Long, OrgVO> orgNode, AssistAddingContext ct) {
        return new AccountContext(Tuple.create(accountNode, orgNode), ct);
    }
}
