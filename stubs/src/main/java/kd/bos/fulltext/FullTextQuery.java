// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Reads the rows that the full-text index holds for an entity. */
public interface FullTextQuery {
    List<FTRowData> search(String entityNumber, String selectFields, QFilter[] filters, int start, int limit);
}
