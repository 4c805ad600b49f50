// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

public enum SeqColumnType {
    NotShow, RowNum, Seq, EntitySeq
}
