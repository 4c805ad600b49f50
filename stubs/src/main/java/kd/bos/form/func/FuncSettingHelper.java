// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Shows the host's function setting form; its return data (the function call text) goes to the close callback. */
public class FuncSettingHelper {
    public static void show(FunctionTypes functionTypes, List<Map<String, Object>> entityItems, TreeNode fieldTree, Object vars,
            IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_funcsetting");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("functionTypes", functionTypes.getFunctionIds());
        p.setCustomParam("fieldTree", fieldTree == null ? null : fieldTree.getId());
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}
