/*
 * Opens the JGit repository for a working directory whose Git data lives in its .git subfolder.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * 打开本地仓库。
 */
public class GitRepositoryHelper {

    /**
     * @param personalGitRepository 本地仓库（工作区）路径
     * @return 仓库，不存在时抛出异常
     */
    public static Repository openRepository(String personalGitRepository) throws IOException {
        // setMustExist makes a missing repository throw an IOException instead of building an
        // empty new one.
        return new FileRepositoryBuilder()
                .setWorkTree(new File(personalGitRepository))
                .setGitDir(new File(personalGitRepository, ".git"))
                .setMustExist(true)
                .build();
    }
}
