/*
 * Drives the field edit form: it stamps the current ISV id on new records, normalizes the number,
 * derives a default database column name, and embeds a type-specific property sub-form in the
 * "techpanel" container. The sub-form's page id lives in the page cache under "propviewpageid" and
 * is the only link to that child view. On save the child's data becomes XML in "xml_tag", which
 * afterBindData feeds back into the sub-form when the record is reopened.
 */
package kd.bos.newdevportal.fields;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isv.ISVService;

public class FieldsEditPlugin extends AbstractBasePlugIn {

	private static final String KEY_ISV = "isv";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String isv = ISVService.getISVInfo().getId();
		this.getModel().setValue(KEY_ISV, isv);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())) {
			IFormView view = getPropertyView();
			if (view != null) {
				DynamicObject data = (DynamicObject) view.getModel().getDataEntity(true);
				String fieldType = (String) this.getModel().getValue("fieldtype");
				this.getModel().setValue("xml_tag", XmlSerializerUtil.toXml(fieldType, data));
				
			} else {
				// Without an open property view the XML is cleared, so the save validator skips
				// all property checks for this record.
				this.getModel().setValue("xml_tag", "");
			}
		}
	}

	private IFormView getPropertyView() {
		String propertyViewPageId = getPropertyViewPageId();
		if (null == propertyViewPageId) {
			return null;
		} else {
			return this.getView().getView(propertyViewPageId);
		}
	}

	/**
	 * 数据修改事件 监听字段number和fieldtype
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("number".equals(propertyName)) {
			String number = (String) e.getChangeSet()[0].getNewValue();
			String isv = ISVService.getISVInfo().getId();
			// The rewritten number is written back inside beginInit/endInit so it is stored as
			// initialization rather than as a new user edit; the column name is then derived from
			// the rewritten value.
			number = DevportalUtil.autoIsvNumber(number, isv);
			getModel().beginInit();
			getModel().setValue("number", number);
			getModel().endInit();
			setFieldName(number, isv);
		}
		if ("fieldtype".equalsIgnoreCase(propertyName)) {
			// A type change always opens with empty init XML, so properties entered for the old
			// type are not carried over.
			showPropForm((String) e.getChangeSet()[0].getNewValue(), "");
		}
	}

	/**
	 * 自动填充字段名称
	 */
	private void setFieldName(String number, String isv) {
		IFormView view = this.getPropertyView();
		if (view == null) {
			return;
		}
		String fieldName = (String) view.getModel().getValue("fieldname");
		if (StringUtils.isBlank(fieldName)) {
			
			fieldName = "f";
			
			// A blank ISV id, or the reserved one tested here, gives "f" plus the number;
			// otherwise "fk_" is added, plus the ISV id and "_" unless the number already starts
			// with them in lowercase. Example: isv "abc" with number "name" or "abc_name" both
			// give "fk_abc_name".
			if (!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)) {
				fieldName += "k_";
				if(!number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
					fieldName += (isv + "_");
				}
			}
			fieldName += number;
			
			view.getModel().setValue("fieldname", fieldName);
			
			// 刷新属性页面并推送到前端
			view.updateView("fieldname");
			this.getView().sendFormAction(view);
		}
	}

	private void showPropForm(String fieldType, String initXml) {
		String formId = "";
		switch (fieldType == null ? "" : fieldType) {
		case "TextProp":
		case "TextAreaProp":
		case "MuliLangTextProp":
			formId = "bos_devpn_proptext";
			break;
		case "LargeTextProp":
		case "DateProp":
		case "DateTimeProp":
		case "TimeProp":
			formId = "bos_devpn_proplargetext";
			break;
		case "BooleanProp":
			formId = "bos_devpn_propcheckbox";
			break;
		case "ComboProp":
			formId = "bos_devpn_propcombo";
			break;
		case "MulComboProp":
			formId = "bos_devpn_propmulcombo";
			break;
		case "IntegerProp":
		case "BigIntProp":
			formId = "bos_devpn_propinteger";
			break;
		case "DecimalProp":
			formId = "bos_devpn_propdecimal";
			break;
		}
		// Each parent page owns its own child page id; if that page is already the tracked one,
		// nothing is reopened and its data is kept.
		String newPageId = ("prop_" + formId + this.getView().getPageId());
		String pageId = this.getPropertyViewPageId();
		if (newPageId.equals(pageId)) {
			return;
		}
		if (pageId != null) {
			IFormView view = this.getView().getView(pageId);
			if (view != null) {
				view.close();
				this.getView().sendFormAction(view);
				
			}
		}

		// With no mapped form the cache entry is cleared, so getPropertyView returns null and save
		// writes empty XML.
		if ("".equals(formId)) {
			this.getPageCache().put("propviewpageid", null);
			return;
		}

		this.getPageCache().put("propviewpageid", newPageId);

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(formId);
		fsp.setPageId(newPageId);
		fsp.getOpenStyle().setShowType(ShowType.InContainer);
		fsp.getOpenStyle().setTargetKey("techpanel");

		if (!"".equals(initXml)) {
			fsp.setCustomParam("initxml", initXml);
		}
		fsp.setCustomParam("number", getModel().getValue("number"));

		// A read-only view gives VIEW; otherwise status "A" gives EDIT for a record loaded from
		// the database and ADDNEW for a new one, "B" gives SUBMIT, "C" gives AUDIT, and any other
		// value stays ADDNEW.
		BillOperationStatus curOptStatus = BillOperationStatus.ADDNEW;
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
			curOptStatus = BillOperationStatus.VIEW;
		} else {
			String value = (String) getModel().getValue("status");
			if ("A".equals(value)) {
				boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
				if (bFromDb) {
					curOptStatus = BillOperationStatus.EDIT;
				} else {
					curOptStatus = BillOperationStatus.ADDNEW;
				}
			} else if ("B".equals(value)) {
				curOptStatus = BillOperationStatus.SUBMIT;
			} else if ("C".equals(value)) {
				curOptStatus = BillOperationStatus.AUDIT;
			}
		}

		fsp.setCustomParam("billstatus", curOptStatus.getValue());

		this.getView().showForm(fsp);
	}

	private String getPropertyViewPageId() {
		return this.getPageCache().get("propviewpageid");
	}

	public void afterLoadData(EventObject e) {
		// The changed flag is reset after writing the row count so that loading alone does not
		// mark the record as modified.
		getModel().setValue("mapcount", this.getModel().getEntryRowCount("entryentity"));
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		String fieldType = (String)this.getModel().getValue("fieldtype");
		String xml = (String)this.getModel().getValue("xml_tag");
		if (StringUtils.isNotBlank(fieldType)) {
			this.showPropForm(fieldType, xml);
		}
		
	}

}
