// Stand-in for the platform's serialization binder: turns an XML text into the object it describes.
package kd.bos.dataentity.serialization;

public interface DcBinder {
    Object bind(String xml);
}
