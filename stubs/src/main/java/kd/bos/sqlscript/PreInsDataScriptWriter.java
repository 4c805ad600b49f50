// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.sqlscript;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Runs a pre-installed data script (statements ending with ';') on the embedded database. */
public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) throws JAXBException {
        String script;
        try {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JAXBException(e);
        }
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty()) DB.execute(DBRoute.base, sql.trim());
        }
    }
    /**
     * Writes the large texts of a pre-installed data XML: each element &lt;row table="T" pk="PKFIELD" PKFIELD="..."&gt;
     * with child elements COLUMN (text) becomes an update of those columns of the row.
     */
    public void insertPreInsData(String xml) throws JAXBException {
        try {
            org.dom4j.Document doc = org.dom4j.DocumentHelper.parseText(xml);
            for (Object o : doc.getRootElement().elements()) {
                org.dom4j.Element row = (org.dom4j.Element) o;
                String table = row.attributeValue("table"), pk = row.attributeValue("pk");
                if (table == null || pk == null) continue;
                java.util.List<String> sets = new java.util.ArrayList<>();
                java.util.List<Object> params = new java.util.ArrayList<>();
                for (Object c : row.elements()) { sets.add(((org.dom4j.Element) c).getName() + " = ?"); params.add(((org.dom4j.Element) c).getText()); }
                if (sets.isEmpty()) continue;
                params.add(row.attributeValue(pk));
                DB.update(DBRoute.base, "update " + table + " set " + String.join(", ", sets) + " where " + pk + " = ?", params.toArray());
            }
        } catch (org.dom4j.DocumentException e) {
            throw new JAXBException(e);
        }
    }
}
