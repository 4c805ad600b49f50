// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** The mobile list of organisations (a mobile list whose rows are an org tree's levels). */
public class OrgList extends MobileList {
}
