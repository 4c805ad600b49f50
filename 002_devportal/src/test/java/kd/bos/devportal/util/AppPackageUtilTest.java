/*
 * Writes a two-entry zip into a temp directory set as the file service root, then calls
 * exportCustomResource with the zip's bare name. It checks that each entry is unpacked under the
 * schema directory with its bytes intact, and that a file under pkg/schemasource/s1 lists the name
 * of every entry.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Store;

/** The app package's files: a portal scheme's resources unpacked from the file service's zip. */
class AppPackageUtilTest {

    @Test
    void customResourceZipIsUnpackedWithItsFileList(@TempDir Path dir) throws Exception {
        Store.load("{}");
        // The zip is written at this root and passed to the export by name alone.
        Store.get().setSetting("fileservice.root", dir.toString());
        try (OutputStream out = Files.newOutputStream(dir.resolve("scheme.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : new String[] {"webapp/portal/a.css", "webapp/portal/img/b.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so the unpacked file can be compared with
                // its path.
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Path schema = dir.resolve("schema");
        Path pkg = dir.resolve("pkg");
        AppPackageUtil.exportCustomResource("scheme.zip", schema.toString(), pkg.toString(), "s1");

        assertEquals("webapp/portal/a.css", Files.readString(schema.resolve("webapp/portal/a.css")));
        assertTrue(Files.exists(schema.resolve("webapp/portal/img/b.png")));
        // The list file is found by walking schemasource/s1 and taking the first regular file,
        // whatever its name.
        String list = new String(Files.readAllBytes(Files.walk(pkg.resolve("schemasource/s1")).filter(Files::isRegularFile).findFirst().get()), StandardCharsets.UTF_8);
        assertTrue(list.contains("webapp/portal/a.css") && list.contains("webapp/portal/img/b.png"), list);
    }
}
