/*
 * Holds shared string constants, and the private constructor throws to block instantiation.
 */
package kd.bos.devportal.bizobjext;

public class Constants {
	public static final String BOS_BIZOBJEXT = "bos_bizobjext";
	private Constants() {
		throw new IllegalStateException("Utility class");
	}
	public static final String SYSTEM_TYPE = "bos-devportal-plugin";
}
