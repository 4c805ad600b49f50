// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

/** A host service a filter builder is given (the stand-in has none to offer). */
public interface ITimeService {
    java.util.Date getCurrentSystemTime();
}
