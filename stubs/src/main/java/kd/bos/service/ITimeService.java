// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

/** The host's time service. */
public interface ITimeService {
    java.util.Date getCurrentSystemTime();
}
