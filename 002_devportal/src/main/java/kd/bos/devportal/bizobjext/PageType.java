/*
 * Page categories, each carrying a single-digit string code from "0" to "5" that getValue()
 * returns.
 */
package kd.bos.devportal.bizobjext;

public enum PageType {

	EntityObject("0"), Page("1"), Report("2"), Parameter("3"), Common("4"),LayOut("5");

	private PageType(String _nCode) {
		nCode = _nCode;
	}

	public String getValue() {
		return nCode;
	}

	private String nCode;
}
