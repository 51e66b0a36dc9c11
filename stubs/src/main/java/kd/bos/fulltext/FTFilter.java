// Stand-in for the platform's full-text filter: a field, a comparison and a value; a query ANDs its filters.
package kd.bos.fulltext;

import java.io.Serializable;

public class FTFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final FTCompare compare;
    private final FTValue value;

    public FTFilter(String property, FTCompare compare, FTValue value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public FTCompare getCompare() {
        return compare;
    }

    public FTValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + compare + " " + value;
    }
}
