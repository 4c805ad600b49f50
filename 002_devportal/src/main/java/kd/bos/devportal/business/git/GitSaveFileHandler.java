/*
 * Makes a flat copy: only regular files directly in the root directory are copied, not
 * subdirectories. A failure on one file is logged and skipped while the rest go on, and the
 * notification shows the copied count and the target path.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 把本地仓库中的元数据文件导出到本地磁盘的工程目录（系统参数 devportal.git.exportpath，
 * 未设置时为本地仓库旁的 export 目录）。
 */
public class GitSaveFileHandler {
    private static final Log log = LogFactory.getLog(GitSaveFileHandler.class);

    public void handler(GitContext context, AbstractFormPlugin plugin) {
        File source = new File(context.getPersonalGitRepository() + GitOperationUtils.rootPath(context.getGitRootPath()));
        String exportPath = System.getProperty("devportal.git.exportpath");
        // Example: a repository at /data/git/u1 with the property unset exports to
        // /data/git/export.
        File target = exportPath == null ? new File(new File(context.getPersonalGitRepository()).getParentFile(), "export") : new File(exportPath);
        // null when the source directory is missing, which leaves the count at zero.
        File[] files = source.listFiles(File::isFile);
        int count = 0;
        // Created before copying so the copies have a directory to land in; files already there
        // are overwritten.
        target.mkdirs();
        if (files != null) {
            for (File file : files) {
                try {
                    Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    count++;
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已导出%s个文件到%s。",
                "GitSaveFileHandler_0", "bos-devportal-business"), count, target.getPath()));
    }
}
