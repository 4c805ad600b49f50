// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.org.model;

/** How the org service builds a tree. */
public enum OrgTreeBuildType {
    QUERY_ALL_AS_LIST
}
