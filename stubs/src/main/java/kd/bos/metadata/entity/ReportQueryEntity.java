// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The query entity of a report's data source. */
public class ReportQueryEntity extends QueryEntity {
}
