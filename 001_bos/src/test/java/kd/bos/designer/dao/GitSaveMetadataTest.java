/*
 * Checks that a saved page of F1 is written as a file into the repository folder recorded in the
 * session, and that nothing is written while the session holds no folder for the given session id.
 */
package kd.bos.designer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.SessionManager;
import standin.Store;

class GitSaveMetadataTest {

    @TempDir
    Path repository;

    @Test
    void aSavedPageIsWrittenIntoTheSessionsRepositoryOnlyWhenLoggedIn() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        GitSaveMetadata git = new GitSaveMetadata();
        // No folder is stored under this session's key yet, so the call returns null instead of a
        // file.
        assertNull(git.saveMetadataToRepository("s1", "A1", "F1", "page"));

        // The folder is kept in the current session under GIT_REPOSITORY followed by the session
        // id, here s1.
        SessionManager.getCurrent().put(GitSaveMetadata.GIT_REPOSITORY + "s1", repository.toString());
        File file = git.saveMetadataToRepository("s1", "A1", "F1", "page");
        // The file is placed in a kdtest_sales folder under the repository and named after F1's
        // number, kdtest_order, with the dym extension.
        assertEquals(repository.resolve("kdtest_sales").resolve("kdtest_order.dym").toFile(), file);
        assertTrue(Files.readString(file.toPath()).contains("kdtest_order"));
    }
}
