// Stand-in for the platform's RowMeta: the ordered fields of a DataSet; names match case-insensitively.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field... fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    // Index of the field, or -1 when absent and not required.
    public int getFieldIndex(String name, boolean required) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (required) {
                throw new IllegalArgumentException("Field not found: " + name);
            }
            return -1;
        }
        return i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
