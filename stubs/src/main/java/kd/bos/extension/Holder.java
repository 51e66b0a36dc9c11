// Stand-in for the platform's value holder: one mutable reference.
package kd.bos.extension;

public class Holder<T> {
    private T value;

    public Holder() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
