/*
 * Fills the install detail grid from the installmsg custom parameter, choosing one of two layouts
 * by the string parameter oldMode. By default each list item is a JSON-serialized DeployResultInfo
 * tree. It is laid out as a three-level tree entry of patch, module zip and module entry file,
 * with a coloured result column. Row text and detail come from treeEntrySetRootRowVal or
 * treeEntrySetSubRowValue, and the colour styles are gathered into one list that is applied to the
 * grid after every row exists. In old mode installmsg is a map of error, repeat and success lists,
 * written as flat rows of form key and message.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppInstallDetailMsgList extends AbstractFormPlugin implements ClickListener {

    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ENTRY_DMFILENAME = "dmfilename";
    private static final String KEY_TREEENTRYENTITY = "treeentryentity";
    private static final String KEY_ENTRY_FILENAME = "filename";
    /**
     * Both the localized result label and its colour style target this column.
     */
    private static final String KEY_ENTRY_DEPLOYRESULT = "deployresult";
    /**
     * Holds the warning list, the error list or the info text, depending on the result code.
     */
    private static final String KEY_ENTRY_DETAIL= "detail";
    /**
     * Columns of the flat old-mode entry: the map key goes to errorform and its value to errormsg,
     * for success rows too.
     */
    private static final String ERRORFORM = "errorform";
    private static final String ERRORMSG = "errormsg";

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The flag arrives as a String; parseBoolean turns null or any value other than
        // case-insensitive "true" into false, so the JSON tree layout is the default.
        Boolean oldMode = Boolean.parseBoolean((String)this.getView().getFormShowParameter().getCustomParam("oldMode"));
        if(oldMode){
            this.renderListTable();
        }else{
            this.showDeployDetailMsg();
        }
    }

    private void showDeployDetailMsg(){
        // Each element must be one JSON-serialized DeployResultInfo for a patch; a null or empty
        // list leaves the grid untouched and applies no styles.
        List<String> installMsg = (List<String>) this.getView().getFormShowParameter().getCustomParam("installmsg");
        if(installMsg != null && !installMsg.isEmpty()){
            // Styles are collected rather than applied per row, so the grid gets one setCellStyle
            // call after all rows exist; the capacity is only a hint, since sub rows add more
            // entries.
            List<CellStyle> cellStyles = new ArrayList<>(installMsg.size());
            // 当前行index
            int curRowIndex = 0;
            for(String msg : installMsg) {
                DeployResultInfo patchDeployInfo =
                        SerializationUtils.fromJsonString(msg,
                                DeployResultInfo.class);
                // #补丁名记录行
                this.getModel().createNewEntryRow(KEY_TREEENTRYENTITY);
                // curRowIndex counts every row added so far in depth-first order (root, then each
                // zip followed by its files), and it is used as the index of the next new row;
                // e.g. a first patch with two zips of three files each takes 0 (patch), 1 (zip),
                // 2-4 (files), 5 (zip), 6-8 (files), and the next patch starts at 9.
                int currRootRowIndex = curRowIndex;
                // 设置补丁记录行
                this.treeEntrySetRootRowVal(patchDeployInfo, currRootRowIndex);
                // 设置行样式
                cellStyles.add(
                        this.setCellStyle(KEY_ENTRY_DEPLOYRESULT,
                                patchDeployInfo.getResult(),
                                currRootRowIndex)
                );

                // ##模块.zip记录行
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                // A patch with no sub results gets only its root row; the trailing increment
                // below still moves past it.
                if(dmZipDeployInfoList != null &&  !dmZipDeployInfoList.isEmpty()){
                    // insertEntryRow gets the root's index as the parent, so each zip becomes a
                    // child row of the patch.
                    for(DeployResultInfo dmZipDeployInfo : dmZipDeployInfoList){
                        // 插入子行
                        this.getModel().insertEntryRow(KEY_TREEENTRYENTITY,currRootRowIndex);
                        // 更新当前行索引
                        curRowIndex++;
                        // The zip's own index is kept because its file rows are inserted as its
                        // children while curRowIndex keeps moving as they are counted.
                        int curDMZipRowIndex = curRowIndex;
                        // 设置模块zip记录行值
                        this.treeEntrySetSubRowValue(dmZipDeployInfo,
                                curDMZipRowIndex,
                                currRootRowIndex);
                        cellStyles.add(
                                this.setCellStyle(KEY_ENTRY_DEPLOYRESULT,
                                        dmZipDeployInfo.getResult(),
                                        curDMZipRowIndex)
                        );

                        // ###模块目录记录行
                        List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo .getSubDeployResultInfoList();
                        if(dmEntryDeployInfoList != null && !dmEntryDeployInfoList.isEmpty()){
                            // Sorting uses DeployResultInfo's natural ordering and reorders the
                            // deserialized zip's list in place, so file rows follow that order
                            // rather than the JSON order.
                            Collections.sort(dmEntryDeployInfoList);
                            // Files are inserted in one batch under the zip; the returned array
                            // gives each file's row index in list order and is what the values and
                            // styles below use, while curRowIndex only advances to count them.
                            int dmZipEntryFileCnt = dmEntryDeployInfoList.size();
                            // 根据模块目录文件数量批量插入行，并返回插入后的index
                            int[] fileRowIndex = this.getModel()
                                    .batchInsertEntryRow(KEY_TREEENTRYENTITY,
                                            curDMZipRowIndex,
                                            dmZipEntryFileCnt);
                            for(int n = 0 ; n < dmZipEntryFileCnt; n++){
                                DeployResultInfo dmZipEntryDeployInfo = dmEntryDeployInfoList.get(n);
                                // 设置模块目录文件记录行值
                                this.treeEntrySetSubRowValue(dmZipEntryDeployInfo,
                                        fileRowIndex[n],
                                        curDMZipRowIndex);
                                // Colour is chosen from the raw result code, not from the
                                // localized label written to the row.
                                cellStyles.add(
                                        this.setCellStyle(KEY_ENTRY_DEPLOYRESULT,
                                                dmZipEntryDeployInfo.getResult(),
                                                fileRowIndex[n])
                                );
                                // 更新当前行索引
                                curRowIndex++;
                            }
                        }
                    }
                }
                // 更新当前行索引
                curRowIndex++;
            }
            AbstractGrid grid = this.getControl(KEY_TREEENTRYENTITY);
            // All collected styles are applied at once on the deployresult column, one per row
            // that was filled.
            grid.setCellStyle(cellStyles);
        }
    }

    /**
     * 设置树列表根行值
     * @param deployInfo
     * @param index
     */
    private void treeEntrySetRootRowVal(DeployResultInfo deployInfo ,int index){
        String fileName = deployInfo.getFileName();
        String result = deployInfo.getResult();
        String resultVal = "";
        // Codes are compared ignoring case; a successful patch row gets no detail, a warning row
        // gets the warning list and a failed row the error list, while an unrecognised or null
        // code leaves the result text empty.
        if(StringUtils.equalsIgnoreCase(result, DeployResultEnum.SUCCESS.getCode())){
            resultVal = ResManager.loadKDString("成功","BizAppInstallDetailMsgList_0", "bos-devportal-plugin");
        }else if(StringUtils.equalsIgnoreCase(result,DeployResultEnum.WARN.getCode())){
            resultVal = ResManager.loadKDString("成功(有警告)","BizAppInstallDetailMsgList_1", "bos-devportal-plugin");
            this.getModel().setValue(KEY_ENTRY_DETAIL,deployInfo.getWarnMsgList(),index);
        }else if(StringUtils.equalsIgnoreCase(result,DeployResultEnum.FAIL.getCode())){
            resultVal = ResManager.loadKDString("失败","BizAppInstallDetailMsgList_2", "bos-devportal-plugin");
            this.getModel().setValue(KEY_ENTRY_DETAIL,deployInfo.getErrorMsgList(),index);
        }
        // File name and result text are written for every root row whatever the result, using the
        // single-index setValue form for top-level rows.
        this.getModel().setValue(KEY_ENTRY_FILENAME,fileName,index);
        this.getModel().setValue(KEY_ENTRY_DEPLOYRESULT,resultVal,index);
    }

    /**
     * 设置树列表子行值
     * @param deployInfo
     * @param curRowIndex
     * @param parentRowIndex
     */
    private void treeEntrySetSubRowValue(DeployResultInfo deployInfo ,
                                          int curRowIndex,
                                          int parentRowIndex){
        String fileName = deployInfo.getFileName();
        String result = deployInfo.getResult();
        String resultVal = "";
        // Unlike the root row, a successful sub row also gets a detail, from getInfo; the
        // four-argument setValue addresses the row by its own index and its parent's index.
        if(StringUtils.equalsIgnoreCase(result,DeployResultEnum.SUCCESS.getCode())){
            resultVal = ResManager.loadKDString("成功","BizAppInstallDetailMsgList_0", "bos-devportal-plugin");
            this.getModel().setValue(KEY_ENTRY_DETAIL,deployInfo.getInfo(),curRowIndex,parentRowIndex);
        }else if(StringUtils.equalsIgnoreCase(result,DeployResultEnum.WARN.getCode())){
            resultVal = ResManager.loadKDString("成功(有警告)","BizAppInstallDetailMsgList_1", "bos-devportal-plugin");
            this.getModel().setValue(KEY_ENTRY_DETAIL,deployInfo.getWarnMsgList(),curRowIndex,parentRowIndex);
        }else if(StringUtils.equalsIgnoreCase(result,DeployResultEnum.FAIL.getCode())){
            resultVal = ResManager.loadKDString("失败","BizAppInstallDetailMsgList_2", "bos-devportal-plugin");
            this.getModel().setValue(KEY_ENTRY_DETAIL,deployInfo.getErrorMsgList(),curRowIndex,parentRowIndex);
        }
        // A name ending in "@rebuild" marks a runtime-metadata rebuild entry: the suffix is
        // stripped from the shown name and the result label is wrapped in the localized rebuild
        // message, e.g. "a.zip@rebuild" with success shows as "a.zip" with the success label
        // inside that message.
        if(fileName.endsWith("@rebuild")){
            fileName= fileName.replace("@rebuild","");
            resultVal = String.format(ResManager.loadKDString("重建运行期元数据%s", "BizAppInstallDetailMsgList_3", "bos-devportal-plugin"), resultVal);
        }
        this.getModel().setValue(KEY_ENTRY_FILENAME,fileName,curRowIndex,parentRowIndex);
        this.getModel().setValue(KEY_ENTRY_DEPLOYRESULT,resultVal,curRowIndex,parentRowIndex);
    }

    /**
     * Maps a result code to a font colour for one cell: green for success, orange for warning, red
     * for failure, and black for any other or null value; it only builds the CellStyle and sets
     * nothing on the grid.
     */
    private CellStyle setCellStyle(String fieldKey,String value,int rowIndex){
        String fontColor = "black";
        if(StringUtils.equalsIgnoreCase(value,DeployResultEnum.SUCCESS.getCode())){
            fontColor = "#1ba854";
        }else if(StringUtils.equalsIgnoreCase(value,DeployResultEnum.WARN.getCode())) {
            fontColor = "#ff991c";
        }else if(StringUtils.equalsIgnoreCase(value,DeployResultEnum.FAIL.getCode())){
            fontColor = "red";
        }
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setForeColor(fontColor);
        return cellStyle;
    }

    private void renderListTable(){
        // Old-mode layout: installmsg is a map keyed errorlist, successlist and repeatsqllist,
        // each a list of maps from form id or number to message.
        Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) this.getView().getFormShowParameter().getCustomParam("installmsg");
        // An empty map creates no rows, and a missing list counts as zero.
        if(installMsg.size() > 0){
            List<Map<String, String>> errorList = installMsg.get("errorlist");
            List<Map<String, String>> successList = installMsg.get("successlist");
            List<Map<String, String>> repeatList = installMsg.get("repeatsqllist");
            int successCount ;
            if(successList == null){ successCount = 0; }
            else{ successList = successList.stream().filter(f->!f.isEmpty()).collect(Collectors.toList());
                successCount = successList.size(); }
            int errorCount ;
            if(errorList == null){ errorCount = 0; }
            else { errorList = errorList.stream().filter(f->!f.isEmpty()).collect(Collectors.toList());
                errorCount = errorList.size(); }
            int repeatCount;
            if(repeatList == null){ repeatCount = 0; }
            else { repeatCount = repeatList.size();}
            int allCount = errorCount + successCount + repeatCount;
            if(allCount > 0) {
                // All rows are created in one batch up front and then filled by index, so the
                // three loops below must agree on the offsets.
                this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY,allCount);
            }
            // Rows are laid out errors first, then repeats, then successes: with 2 errors, 1
            // repeat and 3 successes they fill rows 0-1, 2 and 3-5.
            for(int i = 0; i < errorCount; i++){
                if(errorList.size() > 0){
                    Map<String, String> lostPageMap = errorList.get(i);
                    // Every entry of a map is written to the same row, so when a map holds several
                    // entries only the last one iterated remains.
                    for (Map.Entry<String,String> entry : lostPageMap.entrySet()) {
                        String formIdOrNum = entry.getKey();
                        String errorMsg = entry.getValue();
                        this.getModel().setValue(ERRORFORM,formIdOrNum,i);
                        this.getModel().setValue(ERRORMSG,errorMsg,i);
                    }
                }
            }
            for(int h = 0 ; h < repeatCount; h++){
                if(repeatList.size() > 0){
                    Map<String, String> lostPageMap = repeatList.get(h);
                    for (Map.Entry<String,String> entry : lostPageMap.entrySet()) {
                        String formIdOrNum = entry.getKey();
                        String errorMsg = entry.getValue();
                        // Repeat rows start right after the error rows.
                        this.getModel().setValue(ERRORFORM,formIdOrNum,h + errorCount);
                        this.getModel().setValue(ERRORMSG,errorMsg,h + errorCount);
                    }
                }
            }
            for(int j = 0; j < successCount; j++){
                if(successList.size() > 0){
                    Map<String, String> lostPageMap = successList.get(j);
                    for (Map.Entry<String,String> entry : lostPageMap.entrySet()) {
                        String formIdOrNum = entry.getKey();
                        String errorMsg = entry.getValue();
                        // Success rows come after both the error and the repeat rows.
                        this.getModel().setValue(ERRORFORM,formIdOrNum,j + errorCount + repeatCount);
                        this.getModel().setValue(ERRORMSG,errorMsg,j + errorCount + repeatCount);
                    }
                }
            }
        }
    }

}
