/*
 * Base for property editing forms: initialize registers click listeners on the OK and cancel
 * buttons, and click sends OK to the subclass's returnData while cancel only closes the view.
 */
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 属性编辑界面插件基类：确定按钮（btnok）把编辑结果返回给设计器，取消按钮（btncancel）关闭界面。
 */
public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {
	protected static final String BTN_OK = "btnok";
	protected static final String BTN_CANCEL = "btncancel";

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(BTN_OK, BTN_CANCEL);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Keys are compared ignoring case; clicks on any other control get only the superclass
		// handling.
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equalsIgnoreCase(key)) {
			returnData();
		} else if (BTN_CANCEL.equalsIgnoreCase(key)) {
			getView().close();
		}
	}

	/**
	 * 把编辑结果返回给设计器（returnDataToParent）并关闭界面
	 */
	protected abstract void returnData();
}
