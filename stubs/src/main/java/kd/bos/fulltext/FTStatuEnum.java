// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

/** The state of a field's full-text index. */
public enum FTStatuEnum { ADDED, ADDING, ADDERROR, DELETED, DELETING, DELETEERROR }
