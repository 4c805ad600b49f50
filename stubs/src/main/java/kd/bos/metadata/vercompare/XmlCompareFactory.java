// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.vercompare;

import kd.bos.metadata.vercompare.app.XmlAppMetadata;

/** The comparer of a kind of metadata file: XmlFormMetadata (a page's deploy file) or XmlAppMetadata (an app's). */
public class XmlCompareFactory {
    public static IXmlCompare get(String name) {
        if ("XmlFormMetadata".equals(name)) return new XmlFormMetadata();
        if ("XmlAppMetadata".equals(name)) return new XmlAppMetadata();
        throw new IllegalArgumentException("no comparer " + name);
    }
}
