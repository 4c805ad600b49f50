// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
