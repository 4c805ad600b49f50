// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.validate;

public enum ErrorLevel { Warning, Error, Info }
