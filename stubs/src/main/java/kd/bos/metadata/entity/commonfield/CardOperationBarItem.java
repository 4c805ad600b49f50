// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An item of a card entry's operation bar: its key, name, operation, visibility, lock, vector and place. */
public class CardOperationBarItem {
    private String id;
    private String key;
    private String name;
    private String opKey;
    private String visible;
    private String lock;
    private String vector;
    private int seq;

    public CardOperationBarItem() { }
    public CardOperationBarItem(String id, String key, String name, String opKey, String visible, String lock, String vector, int seq) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.opKey = opKey;
        this.visible = visible;
        this.lock = lock;
        this.vector = vector;
        this.seq = seq;
    }
    @SimplePropertyAttribute
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    @SimplePropertyAttribute
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @SimplePropertyAttribute
    public String getOpKey() { return opKey; }
    public void setOpKey(String opKey) { this.opKey = opKey; }
    @SimplePropertyAttribute
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    @SimplePropertyAttribute
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }
    @SimplePropertyAttribute
    public String getVector() { return vector; }
    public void setVector(String vector) { this.vector = vector; }
    @SimplePropertyAttribute
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
}
