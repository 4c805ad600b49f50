/*
 * After a page save, writes the page's deploy file into the local git repository registered in the
 * session for a git session id. The path is {repository}/{app number}/{page number}.dym. Any
 * missing input, unregistered repository or absent deploy file returns null without writing.
 */
package kd.bos.designer.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.SessionManager;

/**
 * 页面保存后，把页面元数据写到当前git会话的本地仓库：{仓库}/{应用编码}/{页面编码}.dym。
 * 本地仓库目录在git登录时登记到会话(gitrepository_{会话id})；未登录git时不写。
 */
public class GitSaveMetadata {

    public static final String GIT_REPOSITORY = "gitrepository_";
    private static final String PAGE = "page";

    /**
     * @return 写出的文件，未写时为null
     */
    public File saveMetadataToRepository(String gitSessionId, String bizAppId, String id, String type) throws IOException {
        // Only the type "page" is written; other types and blank session or id values return null.
        if (StringUtils.isBlank(gitSessionId) || StringUtils.isBlank(id) || !PAGE.equals(type)) {
            return null;
        }
        // The repository path is stored in the current session under "gitrepository_" plus the git
        // session id.
        String repository = SessionManager.getCurrent().get(GIT_REPOSITORY + gitSessionId);
        if (StringUtils.isBlank(repository)) {
            return null;
        }
        List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
        // Without a deploy file nothing is written; otherwise only the first deploy file's content
        // is used.
        if (deployFiles.isEmpty()) {
            return null;
        }
        String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        // A blank app number writes directly into the repository root.
        File folder = StringUtils.isBlank(appNumber) ? new File(repository) : new File(repository, appNumber);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        File file = new File(folder, MetadataDao.getNumberById(id) + ".dym");
        // Files.write with default options creates or overwrites the file, and the content is
        // encoded as UTF-8.
        Files.write(file.toPath(), deployFiles.get(0).getFileContent().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
