// Stand-in for the platform's XML serializer: reads XML text into an object through the binder it was made with.
package kd.bos.dataentity.serialization;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean value) {
        this.colloctionIgnorePKValue = value;
    }

    public Object deserializeFromString(String xml, Object baseObject) {
        return binder.bind(xml);
    }
}
