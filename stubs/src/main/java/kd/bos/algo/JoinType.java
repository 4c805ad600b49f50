// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

public enum JoinType { INNER, LEFT, RIGHT, FULL }
