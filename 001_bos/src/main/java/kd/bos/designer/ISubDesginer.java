package kd.bos.designer;

import java.util.Map;

import kd.bos.form.control.FormDesigner;

/**
 * 子设计器（列表设计器、移动表单设计器）：把子设计器中编辑的元数据取回，交给主设计器保存到当前属性。
 */
public interface ISubDesginer {

	/**
	 * 取子设计器控件中的元数据。
	 *
	 * @param designer 子设计器控件
	 * @param params   itemId、metaType、propertyName
	 * @return 交给主设计器的属性值 {itemId, metaType, propertyName, value}；校验不通过时返回提示字符串
	 */
	Object getReturnData(FormDesigner designer, Map<String, Object> params);

	/**
	 * 取子设计器提交的表单元数据（formmeta）。只从子设计器控件取数的设计器不支持这种取法。
	 *
	 * @param formMeta 子设计器的 formmeta
	 * @param params   itemId、metaType、propertyName
	 */
	default Object getReturnData(Map<String, Object> formMeta, Map<String, Object> params) {
		// Designers that accept a submitted formmeta must override this. The default always
		// throws.
		throw new UnsupportedOperationException(getClass().getName() + " reads its metadata from the designer control");
	}
}
