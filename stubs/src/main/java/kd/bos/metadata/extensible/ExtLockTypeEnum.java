// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

public enum ExtLockTypeEnum {
    unlock, lock, speciallock, defaults;
}
