// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

/** XML readers with external entities off. */
public class SAXReaderUtil {
    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (org.xml.sax.SAXException e) {
            throw new IllegalStateException(e);
        }
        return reader;
    }

    public static Document parseText(String text) throws DocumentException { return DocumentHelper.parseText(text); }
}
