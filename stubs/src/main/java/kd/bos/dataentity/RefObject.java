// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;
    public RefObject() { }
    public RefObject(T value) { this.value = value; }
    public T getValue() { return value; }
    public void setValue(T value) { this.value = value; }
}
