/*
 * String keys for the import list: entry field names, plus button, operation and close-callback
 * action keys.
 */
package kd.bos.devportal.bizobjext.imports;

public interface BizObjImportPluginConstant {
    interface Field {
        String FID = "fid";
        String NUMBER = "number";
    }

    interface Bt {
        String COMMIT = "commit";
        /**
         * 回调引入
         */
        String CALL_BACK_IMPORT_CONFIRM = "importConfirm";
        /**
         * 回调导出
         */
        String CALL_BACK_EXPORT_CONFIRM = "exportConfirm";
        /**
         * Operation key that opens the import picker.
         */
        String IMPORT = "importobj";
        String EXPORT = "exportobj";

    }

}
