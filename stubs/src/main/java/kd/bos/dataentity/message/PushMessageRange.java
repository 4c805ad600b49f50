// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.message;

public enum PushMessageRange { RootPage, Page, User, Session }
