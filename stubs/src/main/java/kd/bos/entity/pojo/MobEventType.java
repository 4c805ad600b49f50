// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.pojo;

/** What a mobile list's data is for: none, the first page, another page, a search. */
public enum MobEventType {
    NONE, HOME, PAGE, SEARCH
}
