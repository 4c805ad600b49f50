// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.message;

/** Who a pushed message goes to. */
public enum PushMessageRange {
    Session, RootPage, User
}
