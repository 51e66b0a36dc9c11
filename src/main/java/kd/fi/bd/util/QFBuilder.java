/*
 * The short form of QFilterBuilder used by the account helpers: the same AND-list of filters, with
 * and() as another name for add() and toList() for the query methods that take a list.
 */
package kd.fi.bd.util;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

public class QFBuilder extends QFilterBuilder {

    private static final long serialVersionUID = 1L;

    public QFBuilder() {
        super();
    }

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }

    @Override
    public QFBuilder add(String property, String cp, Object value) {
        super.add(property, cp, value);
        return this;
    }

    @Override
    public QFBuilder add(QFilter filter) {
        super.add(filter);
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    @Override
    public QFBuilder clear() {
        super.clear();
        return this;
    }

    @Override
    public String toString() {
        return "QFBuilder" + filters;
    }
}
