/*
 * String keys for the business-object export form. They cover the cache keys for the left and
 * right tree roots, tree node field names, the control keys of the source and selection trees, and
 * the button and callback action keys.
 */
package kd.bos.devportal.bizobjext.exports;

public interface BizObjExportPluginConstant {
    interface Cache{
        /**
         * 左侧树缓存key
         */
        String LEFT_ROOT = "leftRoot";
        /**
         * 右侧树缓存key
         */
        String RIGHT_ROOT = "rightRoot";

    }
    interface Field {
        String PARENT_ID = "parentid";
        String NODE_ID = "id";
        String ROOT_NODE = "rootnode";
        String TEXT = "text";
    }

    interface Layout {
        /**
         * 左侧树
         */
        String LEFT_TREE = "treeviewapsource";
        /**
         * 右侧树
         */
        String RIGHT_TREE = "treeviewselect";

    }
    interface Bt {
        String ADD_NODE = "btn_addnode";
        String DEL_NODE = "btn_delnode";

        /**
         * Action id for the close callback that confirms an export.
         */
        String CALL_BACK_EXPORT_CONFIRM = "exportConfirm";
        String COMMIT = "commit";
    }
}
