/*
 * Fills the code editor with the text passed in the detail custom parameter when the form is
 * created; a blank or missing value leaves the editor unchanged.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitPullDetailPlugin extends AbstractFormPlugin {

    private static final String CODE_EDIT = "codeeditap";
    private static final String DETAIL = "detail";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String detail =(String) parameter.getCustomParam(DETAIL);
        if(StringUtils.isNotBlank(detail)){
            CodeEdit codeEdit = this.getView().getControl(CODE_EDIT);
            codeEdit.setText(detail);
        }
    }
}
