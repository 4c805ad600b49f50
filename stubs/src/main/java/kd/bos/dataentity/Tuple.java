// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

public class Tuple<T1, T2> {
    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public T1 getItem1() { return item1; }
    public T2 getItem2() { return item2; }
    public static <A, B> Tuple<A, B> create(A item1, B item2) { return new Tuple<>(item1, item2); }
}
