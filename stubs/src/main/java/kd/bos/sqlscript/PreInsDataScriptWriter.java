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
}
