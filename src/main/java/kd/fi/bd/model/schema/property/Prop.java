/*
 * The key of one property of an entity schema. It prints as its key, so "prop + \".id\"" gives the
 * id path of a reference property; toSelectFieldStr joins keys into a select list.
 */
package kd.fi.bd.model.schema.property;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Prop {

    private final String key;

    public Prop(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static String toSelectFieldStr(Prop... props) {
        return Arrays.stream(props).map(Prop::getKey).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return key;
    }
}
