// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

/** How a merge writes its result: in several languages, or in one locale. */
public class MergeContext {
    private boolean multiLang;
    private String localeId;

    public boolean isMultiLang() { return multiLang; }
    public void setMultiLang(boolean multiLang) { this.multiLang = multiLang; }
    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
}
