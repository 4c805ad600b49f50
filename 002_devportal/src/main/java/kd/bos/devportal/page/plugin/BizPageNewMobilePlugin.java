/*
 * Drives a wizard step that collects the settings of a new mobile page: name, number, a source
 * page metadata, and the bill and entry field lists taken from it. afterCreateNewData fills the
 * model from a JSON "configinfo" string. Clicking the metadata field opens a modal single-select
 * lookup whose row is resolved to a design id by a query on t_meta_entitydesign. Clicking bill or
 * entry opens the field-select form with the current field ids. Both dialogs return through
 * closedCallBack, told apart by action id, and the page-cache entry "key" records which list the
 * field dialog is editing. The panel clicks only toggle groups of labels.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BizPageNewMobilePlugin extends AbstractFormPlugin implements ClickListener {
	private static final String KEY_ENTRY = "entry";
	private static final String KEY_METADATA = "metadata";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_METADATANUMBER = "metadatanumber";
	private static final String KEY_METADATAID = "metadataid";
	/**
	 * The *fieldid fields hold a JSON array of field ids as text, while "bill" and "entry" hold
	 * the matching field names joined by ';'.
	 */
	private static final String KEY_BILLFIELDID = "billfieldid";
	private static final String KEY_ENTRYFIELDID = "entryfieldid";

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	/**
	 * These labels are toggled as groups by showBill, showEntry and cancelSelected.
	 */
	private static final String KEY_LABELAP = "labelap";
	private static final String KEY_LABELAP1 = "labelap1";
	private static final String KEY_LABELAP2 = "labelap2";
	private static final String KEY_LABELAP3 = "labelap3";
	private static final String KEY_LABELAP5 = "labelap5";
	private static final String KEY_LABELAP6 = "labelap6";
	private static final String KEY_LABELAP7 = "labelap7";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(
				new String[] { KEY_METADATA, "panelbill", "bill", "panelentry", KEY_ENTRY, "flexpanelap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取参数
		String configInfo = (String) this.getView().getFormShowParameter().getCustomParam("configinfo");

		// Nothing is set when configinfo is missing or blank; otherwise each value is copied as
		// stored in the JSON, and a missing key gives null.
		if (StringUtils.isNotBlank(configInfo)) {
			JSONObject object = JSONObject.parseObject(configInfo);
			this.getModel().setValue("name", object.get("name"));
			this.getModel().setValue(KEY_NUMBER, object.get(KEY_NUMBER));
			this.getModel().setValue(KEY_METADATANUMBER, object.get(KEY_METADATANUMBER));
			this.getModel().setValue(KEY_METADATAID, object.get(KEY_METADATAID));

			// metadata is set before bill and entry because propertyChanged clears those two when
			// metadata changes; writing them afterwards keeps the passed values.
			this.getModel().setValue(KEY_METADATA, object.get(KEY_METADATA));

			this.getModel().setValue("bill", object.get("bill"));
			this.getModel().setValue(KEY_BILLFIELDID, object.get(KEY_BILLFIELDID));
			this.getModel().setValue(KEY_ENTRY, object.get(KEY_ENTRY));
			this.getModel().setValue(KEY_ENTRYFIELDID, object.get(KEY_ENTRYFIELDID));
		}

	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// chooseProperty receives the lower-cased key, so it always gets "bill" or "entry".
		switch (c.getKey().toLowerCase()) {
		case KEY_METADATA:
			this.selectMetadata();
			break;
		case "bill":
		case KEY_ENTRY:
			this.chooseProperty(c.getKey().toLowerCase());
			break;
		case "panelbill":
			this.showBill();
			break;
		case "panelentry":
			this.showEntry();
			break;
		case "flexpanelap":
			this.cancelSelected();
			break;
		default:
			break;
		}

	}

	private void chooseProperty(String key) {
		// metadataid is filled when a metadata row is picked; while it is blank, field choice is
		// refused with a tip.
		String id = this.getModel().getValue(KEY_METADATAID).toString();
		if (StringUtils.isBlank(id)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择页面元数据。","BizPageNewMobilePlugin_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_fieldselect");
		parameter.setCustomParam("key", key);
		
		String fields = "";
		
		// The caption and the stored id list depend on the key; any other key leaves fields empty.
		if ("bill".equals(key)) {
			parameter.setCaption(ResManager.loadKDString("选择单据字段","BizPageNewMobilePlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));
			fields = (String) this.getModel().getValue(KEY_BILLFIELDID);

		} else if (KEY_ENTRY.equals(key)) {
			parameter.setCaption(ResManager.loadKDString("选择分录字段","BizPageNewMobilePlugin_2",BOS_DEVPORTAL_PLUGIN,new Object[0]));
			fields = (String) this.getModel().getValue(KEY_ENTRYFIELDID);
		}
		
		// Stored ids are parsed as a JSON array and passed to the dialog as "value", a list of
		// one-entry maps, e.g. ["f1","f2"] becomes {fieldid=f1} and {fieldid=f2}.
		JSONArray fieldIds = (JSONArray) JSONArray.parse(fields);
		
		if (StringUtils.isNotBlank(fieldIds)) {
			List<Map<String,Object>> fieldList =new ArrayList<>();
			for (Object fieldId : fieldIds) {
				String fieldid = (String) fieldId;
				Map<String,Object> field = new HashMap<>();
				field.put("fieldid", fieldid);
				fieldList.add(field);
			}
			parameter.setCustomParam("value", fieldList);
		}
		
			
		parameter.setCustomParam("metadataid", id);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "chooseProperty");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);

		// Records whether bill or entry is being edited, so closedCallBack knows which pair of
		// fields to write.
		this.getPageCache().put("key", key);

	}
	
	/**
	 * Hides all seven labels.
	 */
	private void cancelSelected() {
		this.getView().setVisible(false, new String[] { KEY_LABELAP });
		this.getView().setVisible(false, new String[] { KEY_LABELAP1 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP2 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP3 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP5 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP6 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP7 });

	}

	/**
	 * Shows labelap1, labelap5, labelap6 and labelap7 and hides labelap, labelap2 and labelap3;
	 * labelap1 is shown by both this and showBill.
	 */
	private void showEntry() {

		this.getView().setVisible(true, new String[] { KEY_LABELAP1 });
		this.getView().setVisible(true, new String[] { KEY_LABELAP5 });
		this.getView().setVisible(true, new String[] { KEY_LABELAP6 });
		this.getView().setVisible(true, new String[] { KEY_LABELAP7 });

		this.getView().setVisible(false, new String[] { KEY_LABELAP });
		this.getView().setVisible(false, new String[] { KEY_LABELAP2 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP3 });

	}

	/**
	 * Shows labelap to labelap3 and hides labelap5 to labelap7.
	 */
	private void showBill() {

		this.getView().setVisible(true, new String[] { KEY_LABELAP });
		this.getView().setVisible(true, new String[] { KEY_LABELAP1 });
		this.getView().setVisible(true, new String[] { KEY_LABELAP2 });
		this.getView().setVisible(true, new String[] { KEY_LABELAP3 });

		this.getView().setVisible(false, new String[] { KEY_LABELAP5 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP6 });
		this.getView().setVisible(false, new String[] { KEY_LABELAP7 });

	}

	private void selectMetadata() {
		ListShowParameter parameter = new ListShowParameter();
		ListFilterParameter lfp = parameter.getListFilterParameter();
		// The lookup is limited to bill and base form models, allows one row only, opens modally
		// at 780×540 and uses the F7 list form configured for bos_entityobject.
		QFilter f = new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" });
		lfp.getQFilters().add(f);
		parameter.setBillFormId("bos_entityobject");
		parameter.setCaption(ResManager.loadKDString("页面元数据","BizPageNewMobilePlugin_3",BOS_DEVPORTAL_PLUGIN,new Object[0]));
		FormConfig formConfig = FormMetadataCache.getListFormConfig("bos_entityobject");
		parameter.setFormId(formConfig.getF7ListFormId());
		StyleCss css = new StyleCss();
		css.setWidth("780px");
		css.setHeight("540px");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setLookUp(true);
		parameter.setMultiSelect(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectMetadata");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A null result, as when a dialog closes without returning data, is ignored for both
		// actions.
		if (e.getReturnData() != null) {
			if ("selectMetadata".equals(e.getActionId())) {
				ListSelectedRowCollection ret = (ListSelectedRowCollection) e.getReturnData();

				if (ret != null && ret.size() > 0) {
					// The first row's name and number fill metadata and metadatanumber; the
					// metadata change makes propertyChanged clear bill and entry.
					String number = ret.get(0).getNumber();
					this.getModel().setValue(KEY_METADATA, ret.get(0).getName());
					this.getModel().setValue(KEY_METADATANUMBER, number);
					// The design id is looked up by number in the meta database; only the first
					// row's FID is used, and with no match metadataid keeps its previous value.
					String sql = "SELECT FID FROM t_meta_entitydesign WHERE FNUMBER= ?";
					List<Map<String, Object>> formList = (List<Map<String, Object>>) DB.query(DBRoute.meta, sql,
							new Object[] { number }, new ResultSetHandler<List<Map<String, Object>>>() {
								@Override
								public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
									List<Map<String, Object>> list = new ArrayList<>(2);
									Map<String, Object> map = new HashMap<>(2);
									while (rs.next()) {
										map.put("id", rs.getString("FID"));
										list.add(map);
									}
									return list;
								}
							});
					if ((formList != null) && formList.size() > 0) {
						String id = (String) formList.get(0).get("id");
						this.getModel().setValue(KEY_METADATAID, id);
					}
				}
			} else if ("chooseProperty".equals(e.getActionId())) {

				Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
				String entryentityId = (String) returnData.get("entryentityid");
				this.getModel().setValue("entryentityid", entryentityId);

				ArrayList list = (ArrayList) returnData.get("listfields");
				StringBuilder buffer = new StringBuilder();
				JSONArray array = new JSONArray();
				String key = this.getPageCache().get("key");

				// Each returned field adds its id to a JSON array and its name to a ';'-separated
				// string whose trailing ';' is removed, e.g. (n1,f1),(n2,f2) give ids f1,f2 and
				// names "n1;n2".
				if ((list != null) && list.size() > 0) {

					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						HashMap<String, Object> map = (HashMap) iterator.next();
						String propName = (String) map.get("fieldname");
						String propId = (String) map.get("fieldid");
						array.add(propId);
						buffer.append(propName);
						buffer.append(';');
					}

					if (buffer != null && buffer.length() > 0) {
						buffer.deleteCharAt(buffer.length() - 1);
					}
					String fieldIds = SerializationUtils.toJsonString(array);

					if ("bill".equals(key)) {
						this.getModel().setValue(KEY_BILLFIELDID, fieldIds);
					} else if (KEY_ENTRY.equals(key)) {
						this.getModel().setValue(KEY_ENTRYFIELDID, fieldIds);
					}

					// The names go to the field named by the cached key, "bill" or "entry".
					this.getModel().setValue(key, buffer.toString());

				} else {
					// An empty or missing field list clears both the id list and the names of the
					// field being edited.
					if ("bill".equals(key)) {
						this.getModel().setValue(KEY_BILLFIELDID, "");
						this.getModel().setValue("bill", "");
					} else if (KEY_ENTRY.equals(key)) {
						this.getModel().setValue(KEY_ENTRYFIELDID, "");
						this.getModel().setValue(KEY_ENTRY, "");
					}

				}
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// A new metadata clears the chosen bill and entry names, because those fields were picked
		// from the previous metadata.
		if (KEY_METADATA.equals(name)) {
			this.getModel().setValue("bill", "");
			this.getModel().setValue(KEY_ENTRY, "");
		} else if (KEY_NUMBER.equals(name)) {
			// Same normalisation as in the inherit plugin: the first new value goes through
			// autoIsvNumber and is written back in init mode.
			String number = (String) e.getChangeSet()[0].getNewValue();
			number = DevportalUtil.autoIsvNumber(number);
			this.getModel().beginInit();
			this.getModel().setValue(KEY_NUMBER, number);
			this.getModel().endInit();
		}
	}
}
