/*
 * Lets the user pick a directory on the server's file system through a grid that starts at the
 * file-system roots. Double-clicking a row descends into it, the last button moves to the parent
 * of the current path, and the rootfile combo jumps straight to a root; each of these refills the
 * grid through getFilePath and fillEntryEntity. The chosen location is kept in the page cache
 * under currentPath and mirrored into the read-only currentpath field by setCurrentPath. OK
 * returns that field's value to the parent form. Only directories are listed, and below the roots
 * hidden ones are skipped.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>GIT路径插件</p>
 */
public class GitPathPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * entryEntity标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 文件名
     */
    private static final String NAME = "name";
    /**
     * 路径名称
     */
    private static final String PATH = "path";
    /**
     * 父路径
     */
    private static final String PARENT_PATH = "parentpath";
    /**
     * 前两级路径
     */
    private static final String LAST_PATH = "lastpath";
    /**
     * 当前路径
     */
    private static final String CURRENT_PATH = "currentpath";
    /**
     * 返回上级目录按钮标识
     */
    private static final String LAST = "last";
    /**
     * 确定按钮标识
     */
    private static final String BTN_OK = "btnok";
    /**
     * 跟目录文件标识
     */
    private static final String ROOT_FILE = "rootfile";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";



    /**
     * 初始日志类
     */
    private static final Log log = LogFactory.getLog(GitPathPlugin.class);


    /**
     * 添加事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // 表格中的行点击事件
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        // Registering this instance as the row-click listener is what routes double-clicks to
        // entryRowDoubleClick.
        entryGrid.addRowClickListener(this);
        this.addClickListeners(LAST, BTN_OK);
    }


    /**
     * 初始化文件路径到表格中
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both calls list the roots separately; the current-path field is disabled, so it changes
        // only through navigation.
        initFile();
        initRootFile();
        this.getView().setEnable(false, CURRENT_PATH);
    }
    /**
     * Fills the grid with the file-system roots; an I/O failure is only logged and leaves the grid
     * unfilled.
     */
    private void initFile() {
        try {
            List<FilePath> filePath = getFilePath(null);
            fillEntryEntity(filePath);
        } catch (IOException ioException) {
            log.error(ioException);
        }
    }
    /**
     * Builds one combo item per root directory, captioned by its name or, if that is blank, its
     * path, and valued by its canonical path, which propertyChanged then lists.
     */
    private void initRootFile() {
        ComboEdit comboEdit = this.getView().getControl(ROOT_FILE);
        try {
            List<FilePath> filePath = getFilePath(null);
            // A null list means the roots could not be listed, and the combo is left unchanged.
            if (filePath == null) return;
            // 文字在列表里显示的下拉选
            List<ComboItem> items = new ArrayList<>(filePath.size());
            for (FilePath path : filePath) {
                ComboItem item = new ComboItem();
                LocaleString name = new LocaleString();
                if (StringUtils.isBlank(path.getName())) {
                    name.setLocaleValue(path.getPath());
                } else {
                    name.setLocaleValue(path.getName());
                }
                item.setCaption(name);
                item.setValue(path.getPath());

                items.add(item);
            }
            comboEdit.setComboItems(items);
        } catch (IOException ioException) {
            log.error(ioException);
        }
    }

    /**
     * 填充表格数据
     * @param filePaths 路径
     */
    private void fillEntryEntity(List<FilePath> filePaths) {
        // A null list signals an unreadable directory, so the grid keeps its old rows; an empty
        // list clears the grid, as when opening a folder without subfolders.
        if (filePaths == null) {
            return;
        }
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (filePaths.isEmpty()) return;
        // Rows are created in one batch and then filled by index, so row i matches
        // filePaths.get(i).
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, filePaths.size());
        for (int i = 0; i < filePaths.size(); i++) {
            FilePath filePath = filePaths.get(i);
            this.getModel().setValue(NAME, filePath.getName(), i);
            this.getModel().setValue(PATH, filePath.getPath(), i);
            this.getModel().setValue(PARENT_PATH, filePath.getParentPath(), i);
            this.getModel().setValue(LAST_PATH, filePath.getLastPath(), i);
        }
    }

    /**
     * 双击行
     * @param evt 事件
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        // The row's path and grandparent path are cached; a row with a blank path leaves the
        // current path unchanged.
        int row = evt.getRow();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        String path = rowEntity.getString(PATH);
        String lastPath = rowEntity.getString(LAST_PATH);
        // 填充路径为当前路径
        if (StringUtils.isNotBlank(path)) {
            this.getPageCache().put("currentPath", path);
            this.getPageCache().put("currentLastPath", lastPath);
            setCurrentPath();
        }
        // The folder's subdirectories replace the grid rows. If the folder cannot be listed, the
        // grid keeps its previous rows while the current path already points at the new folder.
        File file = new File(path);
        try {
            List<FilePath> filePath = getFilePath(file);
            fillEntryEntity(filePath);
        } catch (IOException ioException) {
            log.error(ioException);
        }
    }

    /**
     * 按钮点击事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The cached currentPath is the starting point, and fillParentFile lists and selects its
        // parent. Before any navigation the cache is empty, so the button does nothing.
        if (LAST.equals(key)) {
            String lastPath = this.getPageCache().get("currentPath");
            if (StringUtils.isNotBlank(lastPath)) {
                fillParentFile(lastPath);
            }
        } else if (BTN_OK.equals(key)) {
            returnFilePath();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (ROOT_FILE.equals(name)) {
            // Only the first change entry is read; a null new value, as when the combo is cleared,
            // is ignored.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (newValue == null) {
                return;
            }
            try {
                // The grid is refilled before the path is cached. If the root cannot be listed,
                // the grid keeps its old rows but the path is still updated; an IOException skips
                // the cache update.
                fillEntryEntity(getFilePath(new File(newValue)));
                this.getPageCache().put("currentPath", newValue);
                setCurrentPath();
            } catch (IOException  exception) {
                log.error(exception);
            }
        }
    }

    private void returnFilePath() {
        // The displayed current path is returned, not the selected grid row, so the user must
        // enter a folder by double-click or root choice before confirming.
        String path = (String) this.getModel().getValue(CURRENT_PATH);
        if (StringUtils.isBlank(path)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前路径不能为空。", "GitPathPlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        this.getView().returnDataToParent(path);
        this.getView().close();
    }

    /**
     * 填充父目录信息
     * @param path 路径
     */
    private void fillParentFile(String path) {
        File file = new File(path);
        // A path that no longer exists is ignored, leaving the grid and current path as they were.
        if (!file.exists()) {
            return;
        }
        // 取当前path的父目录（父级目录）
        File parentFile = file.getParentFile();
        try {
            // At a root such as C:\ or /, there is no parent, so the roots are shown again but the
            // current path stays on that root.
            if (parentFile == null) {
                // 如果为null，说明是盘符 然后将磁盘放入到表格中
                fillEntryEntity(getFilePath(null));
                return;
            }
            fillEntryEntity(getFilePath(parentFile));
            // The canonical form is cached, so the next step up starts from a resolved path.
            this.getPageCache().put("currentPath", parentFile.getCanonicalPath());
            setCurrentPath();
        } catch (IOException ioException) {
            log.error(ioException);
        }
    }

    /**
     * 设置当前路径
     */
    private void setCurrentPath() {
        String currentPath = this.getPageCache().get("currentPath");
        // A null cache value leaves the field as it is, so the field only ever takes a path set by
        // navigation.
        if (currentPath != null) {
            this.getModel().setValue(CURRENT_PATH, currentPath);
        }
    }

    /**
     * 获取路径
     * @param f 文件
     * @return 文件路径list
     * @throws IOException 异常
     */
    private List<FilePath> getFilePath(File f) throws IOException {
        // Lists the immediate subdirectories of f, or the file-system roots when f is null, as
        // FilePath entries in the order File returns them. The result is null when listFiles
        // fails, for example when f is not a directory or cannot be read.
        File[] files;
        boolean isRoot = false;
        if (f == null) {
            // 取磁盘文件
            files = File.listRoots();
            isRoot = true;
        } else {
            files = f.listFiles();
        }
        if (files == null) {
            return null;
        }
        List<FilePath> filePaths = new ArrayList<>(files.length);
        for (File file : files) {
            // 只需要文件夹
            if (file.isDirectory() && (isRoot || !file.isHidden())) {
                FilePath filePath = new FilePath();
                if (StringUtils.isBlank(file.getName())) {
                    // 名称为空时（如磁盘根目录）使用规范路径作为名称
                    filePath.setName(file.getCanonicalPath());
                } else {
                    filePath.setName(file.getName());
                }
                // For /home/a/b, the entry gets name b, parentPath /home/a, lastPath /home and
                // path /home/a/b; a child of a root gets no lastPath, and a root gets neither
                // value.
                if (StringUtils.isNotBlank(file.getParentFile())) {
                    // 当前文件的父路径
                    filePath.setParentPath(file.getParentFile().getCanonicalPath());
                    if (StringUtils.isNotBlank(file.getParentFile().getParentFile())) {
                        // 父路径的父路径，也就是前两级路径
                        filePath.setLastPath(file.getParentFile().getParentFile().getCanonicalPath());
                    }
                }
                // 获取文件的规范路径
                filePath.setPath(file.getCanonicalPath());
                filePaths.add(filePath);
            }
        }
        return filePaths;
    }


    /**
     * 文件路径信息
     */
    static class FilePath {
        /**
         * 文件路径
         */
        private String path;
        /**
         * 文件的父路径，其实就是父级的目录文件夹
         */
        private String parentPath;
        /**
         * 文件的前两级路径，其实就是爷爷级
         */
        private String lastPath;
        /**
         * 文件名称
         */
        private String name;

        /**
         * Holds one grid row. parentPath and lastPath may stay null as set by getFilePath, and
         * path is the canonical form, which can differ from the listed location when links are
         * resolved.
         */
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        public String getLastPath() {
            return lastPath;
        }

        public void setLastPath(String lastPath) {
            this.lastPath = lastPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
