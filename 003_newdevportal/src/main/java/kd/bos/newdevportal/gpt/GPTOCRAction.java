/*
 * Implements the "bill_ocr" GPT action: it base64-encodes the image at fileInfo's "file_path",
 * sends it to the AI OCR service with a general-table template, and condenses the reply into three
 * lines of bill name, header fields and entry columns. Text from the first two rows of the first
 * lined table that yields text becomes the entry columns; plain-text blocks supply the title and
 * the header fields. OcrResult is the shape the service's JSON reply is read into. Any other
 * action returns null.
 */
package kd.bos.newdevportal.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newdevportal.util.ImageUtil;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * OCR识别技能
 */
public class GPTOCRAction  implements IGPTAction {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final Log logger = LogFactory.getLog(GPTOCRAction.class);
    private static final String ocrAction = "bill_ocr";
    private static final String business_object = "gai_operation";


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> fileInfo) {
        logger.info(String.format("bill_ocr,当前预置操作：%s", action));
        // Action names are compared ignoring case.
        if (ocrAction.equalsIgnoreCase(action)) {
            // Localized suffix marking a title line: the first plain-text line ending with it
            // becomes the bill name.
            String billKeyWords=ResManager.loadKDString("单", "GPTOCRAction_5", BOS_DEVPORTAL_NEW_PLUGIN);
            String unTitleBill=ResManager.loadKDString("未命名单", "GPTOCRAction_3", BOS_DEVPORTAL_NEW_PLUGIN);
            Map<String, String> ocrResult = new HashMap<>(1);
            String filePath = fileInfo.get("file_path");
            String templateNumber = "OPM-GeneralTablePreset";
            String imageData = ImageUtil.getImageBase64(filePath);
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage", new Object[]{business_object, templateNumber, imageData});
            OcrResult result = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
            int errCode = result.getErrorCode();
            // Any non-zero error code aborts with the service's description as a business
            // exception.
            if (0 != errCode) {
                throw new KDBizException(result.getDescription());
            }
            // Only the first element of data is read; its "pageData" list holds the recognized
            // blocks in order.
            Map<?, ?> datas = (Map<?, ?>) ((List<?>) result.getData()).get(0);
            List<Map<?, ?>> pageDatas = (List) datas.get("pageData");
            StringBuilder title = new StringBuilder(ResManager.loadKDString("单据名称:", "GPTOCRAction_0", BOS_DEVPORTAL_NEW_PLUGIN));
            StringBuilder header = new StringBuilder(ResManager.loadKDString("表头信息:", "GPTOCRAction_1", BOS_DEVPORTAL_NEW_PLUGIN));
            StringBuilder entry = new StringBuilder(ResManager.loadKDString("表体信息:", "GPTOCRAction_2", BOS_DEVPORTAL_NEW_PLUGIN));
            StringBuilder all = new StringBuilder();
            boolean existEntry = false;
            for(Map<?, ?> pageData : pageDatas) {
                String objectType = (String) pageData.get("objectType");
                // Once one table has produced text, existEntry skips every later table.
                if (!existEntry && "table with line".equals(objectType)) {
                    ArrayList<LinkedHashMap<?, ?>> cells = (ArrayList) pageData.get("cells");
                    for (LinkedHashMap<?, ?> cell : cells) {
                        String text = (String) cell.get("combinedText");
                        Integer row = (Integer) cell.get("startRows");
                        // Only cells starting in rows 0 and 1 are kept, as column headings; cells
                        // "Item" and "Qty" in row 0 give the entry prefix followed by "Item,Qty".
                        if (row != null && row < 2 && StringUtils.isNotBlank(text)) {
                            entry.append(text).append(',');
                            existEntry = true;
                        }
                    }
                    if (existEntry) {
                        // Drops the comma left after the last column.
                        entry.deleteCharAt(entry.length() - 1);
                    }
                }
                if ("plain text".equals(objectType)) {
                    String text = (String) pageData.get("combinedText");
                    if (StringUtils.isNotBlank(text)) {
                        // Each block becomes one line; the split below also breaks a block that
                        // contains its own newlines into several lines.
                        all.append(text).append('\n');
                    }
                }
            }
            if (all.length() > 0) {
                String[] allText = all.toString().split("\\n");
                int index = -1;
                // The first line with the suffix is taken; later matches stay as header fields.
                for (int i = 0; i < allText.length; i++) {
                    if (allText[i].endsWith(billKeyWords)) {
                        title.append(allText[i]);
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    title.append(unTitleBill);
                }
                for (int i = 0; i < allText.length; i++) {
                    if (i != index) {
                        header.append(allText[i]).append(',');
                    }
                }
                // A trailing comma exists only if some line went to the header: more than one
                // line, or a single line that was not the title. Lines ["A单", "Date"] give index 0
                // and header prefix plus "Date".
                if (allText.length > 1 || (index == -1 && allText.length > 0)) {
                    header.deleteCharAt(header.length() - 1);
                } else {
                    // A single line that became the title leaves no header fields, so the prefix
                    // is dropped as well.
                    header = new StringBuilder();
                }
            } else {
                // With no plain text, the default untitled name is used and the header is empty.
                title.append(unTitleBill);
                header = new StringBuilder();
            }
            // Lines are joined title, header, entry; entry keeps its prefix even when no table
            // text was found.
            ocrResult.put("bill_info", title.append('\n').append(header).append('\n').append(entry).toString());
            ocrResult.put("status", ResManager.loadKDString("识别完成", "GPTOCRAction_6", BOS_DEVPORTAL_NEW_PLUGIN));
            return ocrResult;
        }
        return null;
    }


    /**
     * Field names must match the service reply's JSON keys; requestId is read in but not used
     * here.
     */
    static class OcrResult {
        private String requestId;
        private int errorCode;
        private String description;
        private Object data;

        public OcrResult() {
        }

        public String getRequestId() {
            return this.requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return this.description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Object getData() {
            return this.data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

}
