/*
 * Backs a dialog that edits a tips property: it loads an existing tips map from the "value" custom
 * parameter into the form, switches the visible fields between a text layout (title, content,
 * optional link rows) and a bill layout (a referenced form number), and on OK validates the input,
 * rebuilds the map and hands it to the parent view before closing. afterCreateNewData fills the
 * model, and propertyChanged keeps visibility in step with showtype, link, showicon and isconfirm,
 * using textShow and billShow as the two layouts. Localized link names round-trip through a
 * DcJsonSerializer bound to Tips and TipLinkTitle. When opened from a mobile context, several
 * options are hidden, both trigger types are forced to click, and the billno F7 lookup is limited
 * to mobile model types.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.TipLinkTitle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;

public class TipsSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String ENTRY_KEY = "entryentity";
	/**
	 * Control type names for which showIconConfigVisiable shows the showicon option;
	 * lockBillTriggerByControlType uses the same list to decide when the bill trigger is locked to
	 * hover.
	 */
	private static final List<String> canModifyShowIconControl = Arrays.asList("ButtonAp", "LabelAp", "ImageAp",
			"VectorAp", "BarItemAp");
	private static final String ICON_CLASSNAME = "iconclassname";
	private static final String VALUE = "value";
	private static final String SHOW_ICON = "ShowIcon";
	private static final String SHOW_ICON_1 = "showicon";
	private static final String ICON_CLASS_NAME = "IconClassName";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String SHOW_TYPE = "showtype";
	private static final String TRIGGER_TYPE_TEXT = "triggertypetext";
	private static final String TRIGGER_TYPE = "TriggerType";
	private static final String HOVER = "hover";
	private static final String BILL_NO = "billno";
	private static final String TRIGGER_TYPE_BILL = "triggertypebill";
	private static final String ADVCONAP = "advconap";
	/**
	 * Key naming the control type in the "_Type_" custom parameter and in each context item; the
	 * returned map also carries it, with the value "Tips".
	 */
	private static final String TYPE = "_Type_";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String FIELD_ISCONFIRM = "isconfirm";

	private static final String INDEX = "index";

	private static final String CLICKTYPE = "click";
	private static final String PLACE = "place";

	private static final String Link = "link";
	@Override
	public void initialize() {
		// The toolbar item keys btnadd and btndelete on advcontoolbarap arrive through itemClick,
		// not click.
		this.addClickListeners(new String[] { "btnok", "btnadd", "btndelete", ICON_CLASSNAME });
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only a BasedataEdit gets the F7 listener, so beforeF7Select can filter the form lookup.
		Control ctl = this.getControl("billno");
		if (ctl instanceof BasedataEdit) {
			((BasedataEdit) ctl).addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// OK validates and returns the data; the icon field opens the vector list modally, and
		// closedCallBack picks up its result under the action id choosefontclass.
		if ("btnok".equalsIgnoreCase(key)) {
			returnDataToParentAndClose();
		} else if (ICON_CLASSNAME.equals(key)) {

			FormShowParameter para = new FormShowParameter();
			para.setFormId("ide_vectorlist");
			para.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack callBack = new CloseCallBack(this, "choosefontclass");
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) event.getReturnData();
		// Only the icon picker result is handled; null, empty or blank returned data leaves the
		// current icon class unchanged.
		if ("choosefontclass".equals(actionId)) {
			if (data != null && data.size() > 0) {
				String value = (String) data.get(TipsSettingPlugin.VALUE);
				if (StringUtils.isNotBlank(value)) {
					this.getModel().setValue(ICON_CLASSNAME, value);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("btnadd".equalsIgnoreCase(key)) {
			this.addComboItem();
		} else if ("btndelete".equalsIgnoreCase(key)) {
			this.deleteComboItem();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {

		Map<String, Object> tipsMap = null;

		// The incoming value may already be a Map or may be a JSON string, and both become a map;
		// a blank or absent value takes the default branch at the end.
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		if (StringUtils.isNotBlank(value)) {
			tipsMap = value instanceof Map ? (Map<String, Object>) value
					: (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
		}

		if (tipsMap != null) {
			String type = (String) tipsMap.get("Type");
			String place = (String) tipsMap.get("Place");
			// A missing Place becomes "0", which returnDataToParentAndClose leaves out of the
			// output, so the default is never written back.
			this.getModel().setValue(PLACE, place == null ? "0" : place);
			// ShowIcon defaults to true when absent; the icon class is loaded only while the icon
			// is shown.
			boolean showIcon = tipsMap.get(SHOW_ICON) != null ? (boolean) tipsMap.get(SHOW_ICON) : true;
			this.getModel().setValue(SHOW_ICON_1, showIcon);
			this.getModel().setValue(FIELD_ISCONFIRM, tipsMap.get("IsConfirm"));
			if (showIcon) {
				this.getModel().setValue(ICON_CLASSNAME,
						tipsMap.get(ICON_CLASS_NAME) != null ? (String) tipsMap.get(ICON_CLASS_NAME) : "");
			}
			// Only Type "text" maps to showtype "1"; any other Type, including null, is treated as
			// the bill form and gets "2".
			if ("text".equals(type)) { // 文本提示形式

				Object _link = tipsMap.get("Link");
				boolean link = _link == null?false:(boolean)_link;

				this.getModel().setValue(TITLE, tipsMap.get("Title"));
				this.getModel().setValue(CONTENT, tipsMap.get("Content"));
				this.getModel().setValue(SHOW_TYPE, "1");
				this.getModel().setValue(Link, link);
				this.getModel().setValue(TRIGGER_TYPE_TEXT,
						tipsMap.get(TRIGGER_TYPE) != null ? tipsMap.get(TRIGGER_TYPE) : HOVER);
				if (link) {
					List<Map<String, Object>> linkData = (List<Map<String, Object>>) tipsMap.get("LinkData");
					DcJsonSerializer serializer = getSerializer();
					// The whole map is deserialized into Tips so that LinkTitles can be keyed by
					// index and matched to LinkData rows; duplicate indexes make Collectors.toMap
					// throw IllegalStateException.
					Tips tipsEntity = (Tips) serializer.deserializeFromMap(tipsMap, null);
					Map<String, TipLinkTitle> titleMap = tipsEntity.getLinkTitles().stream()
							.collect(Collectors.toMap(t -> t.getIndex(), t -> t));
					if (linkData != null && linkData.size() > 0) {
						// All rows are created in one batch, and rowIndexes[i] pairs with the i-th
						// LinkData entry through the counter i.
						int[] rowIndexes = this.getModel().batchCreateNewEntryRow(ENTRY_KEY, linkData.size());
						int i = 0;
						for (Map<String, Object> data : linkData) {
							// The index may be stored as a number or a string; toString turns 2
							// into "2", which matches the TipLinkTitle index key.
							String index = data.get(INDEX).toString();
							TipLinkTitle title = titleMap.get(index);
							Object oldName = data.get("name");
							this.getModel().setValue("findex", data.get(INDEX), rowIndexes[i]);
						    // fname, the localized field, prefers the matching title's display
						    // name and falls back to the raw name.
						    this.getModel().setValue("fname",title == null?oldName : title.getDisplayName().toString() , rowIndexes[i]);
						    this.getModel().setValue("fcode", data.get("code"), rowIndexes[i]);
						    // 链接title中没有改变过时 保留原值
							if (oldName instanceof String) {
								// fname1 keeps the plain text for the current language;
								// getComboItems later writes it back into fname.
								this.getModel().setValue("fname1", data.get("name"), rowIndexes[i]);
							}
							//向后兼容新增了国际化逻辑 原值为kd.bos.dataentity.entity.OrmLocaleValue类型的另有处理
							else if (oldName instanceof com.alibaba.fastjson.JSONObject) {
								// With a per-language JSON object, only the entry for the current
								// Lang name is kept, for example the zh_CN entry when the current
								// language is zh_CN.
								this.getModel().setValue("fname1",
										((JSONObject) data.get("name")).getString(Lang.get().name()),
										rowIndexes[i]);
							} else if (oldName == null) {
								// With no stored name, the title's display name is used, or an
								// empty string if no title matches the index.
								this.getModel().setValue("fname1",title == null?"" : title.getDisplayName().toString() , rowIndexes[i]);
							}

							i++;
						}
					}
				}
				// Runs after the model values are set, because textShow reads showicon and link to
				// decide visibility.
				this.textShow();
			} else { // 聚合形式
				this.getModel().setValue(SHOW_TYPE, "2");
				this.getModel().setValue(BILL_NO, tipsMap.get("Billno"));
				this.getModel().setValue(TRIGGER_TYPE_BILL,tipsMap.get(TRIGGER_TYPE) != null ? tipsMap.get(TRIGGER_TYPE) : CLICKTYPE);
				// The bill trigger defaults to click, while the text trigger defaults to hover.
				this.billShow();
			}
		} else { // 默认简单提示
			// With no incoming tips the dialog starts in text mode, and the bill-only controls are
			// hidden.
			this.getModel().setValue(SHOW_TYPE, "1");
			this.getView().setVisible(false, new String[] { BILL_NO });
			this.getView().setVisible(false, new String[] { ADVCONAP });
			this.getView().setVisible(false, new String[] { TRIGGER_TYPE_BILL });
		}
		
		//isShowIcon
		this.getView().setVisible(this.showIconConfigVisiable(),new String[]{SHOW_ICON_1});
		
        // Runs last so the mobile hiding and forced triggers override the visibility set above.
        if(isFromMobile()) 
        	this.mobileChange();
	}

	private void mobileChange() {
		// Hides the link, icon, confirm, trigger and place options and forces both trigger types
		// to click.
		this.getView().setVisible(false, new String[] {ADVCONAP,Link,SHOW_ICON_1,FIELD_ISCONFIRM,TRIGGER_TYPE_TEXT,TRIGGER_TYPE_BILL,PLACE});
		this.getModel().setValue(TRIGGER_TYPE_TEXT, "click");
		this.getModel().setValue(TRIGGER_TYPE_BILL, "click");
	}
	
	private boolean isFromMobile() {
		// A blank isPC counts as PC; otherwise the string is parsed, so anything except "true"
		// counts as not PC.
		Object customParam = this.getView().getFormShowParameter().getCustomParam("isPC");
		//兼容老的手机端表单，单据模型标识
		boolean isPC = StringUtils.isBlank(customParam) ? true : Boolean.parseBoolean(customParam.toString());
		String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // Mobile means a mobile bill or form model, or a BillFormModel opened with isPC false; for
        // example modelType "BillFormModel" with isPC "false" returns true.
        if("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType) || ("BillFormModel".equals(modelType) && !isPC))
        	return true;
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is read, so the new value belongs to the first changed
		// row.
		Object data = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();
		if (SHOW_TYPE.equals(propName)) {
			String value = (String) data;
			// Values other than "1" and "2" leave visibility unchanged, but the mobile overrides
			// still apply.
			if ("1".equals(value)) {
				this.textShow();
			} else if ("2".equals(value)) {
				this.billShow();
			}
			if(isFromMobile()) {
				this.mobileChange();
			}
		} else if (Link.equals(propName)) {
			// The link checkbox shows or hides the panel holding the link rows.
			boolean value = (boolean) data;
			this.getView().setVisible(value, new String[] { ADVCONAP });
		} else if (SHOW_ICON_1.equals(propName)) {
			boolean value = (boolean) data;
			this.getView().setVisible(value, new String[] { ICON_CLASSNAME }); 
			// Besides toggling the icon field, this re-enables the bill trigger, undoing any lock
			// set by lockBillTriggerByControlType.
			this.getView().setEnable(true, new String[] { TRIGGER_TYPE_BILL });  //true则可以修改触发状态。
			
		} else if(FIELD_ISCONFIRM.equals(propName)) {
			 boolean value = (boolean) data;
			 // Turning confirm on forces the text trigger to click; turning it off leaves the
			 // trigger as it is.
			 if(value)
				this.getModel().setValue(TRIGGER_TYPE_TEXT, "click");
		}
	}

	@SuppressWarnings("unchecked")
	private void lockBillTriggerByControlType(boolean showIocn) {
		// Only the first context item is inspected; with no context the trigger's enabled state is
		// left alone.
		JSONArray context = (JSONArray) this.getView().getFormShowParameter().getCustomParam("context");
		if (context != null && context.size() > 0) {
			JSONObject item = context.getJSONObject(0);
			String type = item.getString(TYPE);
			// Locking applies when the control type is in the list and the icon is hidden; the
			// trigger is then disabled and set to hover, and in every other case it is enabled.
			if (canModifyShowIconControl.contains(type) && !showIocn) { // 控件锁定
				this.getView().setEnable(false, new String[] { TRIGGER_TYPE_BILL });
				this.getModel().setValue(TRIGGER_TYPE_BILL, "hover"); // 锁定触发类型为划过
			} else { // 控件解锁
				this.getView().setEnable(true, new String[] { TRIGGER_TYPE_BILL });
			}
		}
	}

	/**
	 * 表单提示聚合形式
	 */
	private void billShow() {
		// Hides the text-mode fields, including the link panel, and shows the bill fields; the
		// icon field follows showicon as in textShow.
		this.getView().setVisible(false, new String[] { TITLE });
		this.getView().setVisible(false, new String[] { CONTENT });
		this.getView().setVisible(false, new String[] { ADVCONAP });
		this.getView().setVisible(false, new String[] { Link });
		this.getView().setVisible(false, new String[] { TRIGGER_TYPE_TEXT });

		this.getView().setVisible(true, new String[] { BILL_NO });
		this.getView().setVisible(true, new String[] { TRIGGER_TYPE_BILL });
		boolean showIcon = (boolean) this.getModel().getValue(SHOW_ICON_1);
		this.getView().setVisible(showIcon, new String[] { ICON_CLASSNAME });
	}

	/**
	 * 文本提示形式
	 */
	private void textShow() {
		
		// Shows the text-mode fields, hides the bill fields, and lets the link panel follow the
		// link checkbox.
		this.getView().setVisible(true, new String[] { TITLE });
		this.getView().setVisible(true, new String[] { CONTENT });
		this.getView().setVisible(true, new String[] { Link });
		this.getView().setVisible(true, new String[] { TRIGGER_TYPE_TEXT });

		this.getView().setVisible(false, new String[] { BILL_NO });
		this.getView().setVisible(false, new String[] { TRIGGER_TYPE_BILL });
		boolean showIcon = (boolean) this.getModel().getValue(SHOW_ICON_1);
		this.getView().setVisible(showIcon, new String[] { ICON_CLASSNAME });
		boolean hasLink = (boolean) this.getModel().getValue(Link);
		this.getView().setVisible(hasLink, new String[] { ADVCONAP });
	}

	private List<Map<String, Object>> getComboItems() {

		// Collects the link rows as maps of index, name and code; any incomplete row makes the
		// whole result empty.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		IDataModel model = this.getModel();

		DynamicObjectCollection rowKeyobjs = model.getEntryEntity(ENTRY_KEY);

		boolean needWaring = false;

		if (rowKeyobjs != null) {
			for (DynamicObject rowKeyObj : rowKeyobjs) {

				String index = rowKeyObj.getString("findex");
				OrmLocaleValue name = (OrmLocaleValue) rowKeyObj.getLocaleString("fname");
				String name1 = rowKeyObj.getString("fname1");
				if (name != null) {
					// 默认先将label国际化字段赋值给当前语言
					name.setItem(Lang.get().name(), name1);
					// 再将第一语言赋值给英文字段
					if (StringUtils.isNotEmpty(name.getItem(Lang.zh_CN.name()))
							&& StringUtils.isEmpty(name.getItem(Lang.en_US.name()))) {
						// Copies zh_CN into en_US only when en_US is empty, so an English name
						// already entered is kept.
						name.setItem(Lang.en_US.name(), name.getItem(Lang.zh_CN.name()));
					}
				}
				String code = rowKeyObj.getString("fcode");
				// One row with a blank index, name or code stops the loop, and an empty list is
				// returned; the caller reports this as empty link config.
				if (StringUtils.isBlank(index) || name == null || StringUtils.isBlank(name.toString())
						|| StringUtils.isBlank(code)) {
					needWaring = true;
					break;
				}

				// A digit-only index is stored as an Integer, so "3" becomes 3 and "a3" stays a
				// string; a digit string beyond int range makes parseInt throw
				// NumberFormatException.
				Map<String, Object> map = new HashMap<String, Object>();
				//判断侧边导航索引是否为数字
				if (Pattern.compile("[0-9]*").matcher(String.valueOf(index)).matches())
				map.put(INDEX, Integer.parseInt(index));
                else
				map.put(INDEX, index);
				map.put("name", name); // name如果是OrmLocaleValue类型 序列化的时候可以多国语言化
				map.put("code", code);
				items.add(map);
			}
		}

		return needWaring ? Collections.emptyList() : items;

	}

	private void returnDataToParentAndClose() {

		Map<String, Object> para = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();

		// The itemId, metaType and propertyName custom parameters are echoed back unchanged beside
		// the value map.
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId")); 
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));

		String radioValue = (String) this.getModel().getValue(SHOW_TYPE);
		String fontClass = (String) this.getModel().getValue(ICON_CLASSNAME);
		Object showicon = this.getModel().getValue(SHOW_ICON_1);
		Boolean isConfirm = (Boolean) this.getModel().getValue(FIELD_ISCONFIRM);
		String place = (String) this.getModel().getValue(PLACE);
		// Place "0" is the default and is left out of the output.
		if(!"0".equals(place))
			data.put("Place", place);
		data.put(TYPE, "Tips");
		if (StringUtils.isNotBlank(fontClass)) {
			data.put(ICON_CLASS_NAME, fontClass);
		}
		// A null showicon is written as true, which matches the default used when loading.
		data.put(SHOW_ICON, showicon == null ? Boolean.TRUE : (Boolean) showicon);

		if ("1".equals(radioValue)) { // 每条链接title,index,name,code四个字段必填

			String title = (String) this.getModel().getValue(TITLE);
			String content = (String) this.getModel().getValue(CONTENT);
			String triggerType = (String) this.getModel().getValue(TRIGGER_TYPE_TEXT);
			Object _link = this.getModel().getValue(Link);
			boolean link = _link == null ? false : (boolean) _link;
			// Content is required in text mode, while the title may be blank.
			if (content == null || StringUtils.isBlank(content.toString())) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("有内容未按要求填写。",
								"TipsSettingPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}

			data.put("Title", title);
			data.put("Type", "text");
			data.put("Content", content);
			data.put(TRIGGER_TYPE, StringUtils.isNotBlank(triggerType) ? triggerType : HOVER);
			data.put("IsConfirm", isConfirm);

			// Link, LinkData and LinkTitles are written only while the link checkbox is on.
			if (link) {
				data.put("Link", link);
				List<Map<String, Object>> items = this.getComboItems();
				String str = null;
				Iterator iterator = items.iterator();
				// An empty list covers both no rows and any incomplete row, as returned by
				// getComboItems.
				if (items.isEmpty()) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("链接配置数据不能为空。",
									"TipsSettingPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
				Boolean flag = true;
				// Every index must be all digits; numeric indexes come back as Integer and pass,
				// while something like "a3" aborts with a message before anything is returned.
				while (iterator.hasNext()) {
					Map m = (Map) iterator.next();
					str = m.get("index").toString();

					if (!Pattern.compile("[0-9]*").matcher(String.valueOf(str)).matches()) {
						flag = false;
						this.getView()
							.showTipNotification(ResManager.loadKDString("“索引”只能是数字。",
									"TipsSettingPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
							return;
					}

				}

				List<Map<String, Object>> linkTitles = new ArrayList<Map<String, Object>>(items.size());
				DcJsonSerializer serializer = getSerializer();
				Map<String, String> titleName;
				for (Map<String, Object> item : items) {
                    // The localized name is moved out of each item, so LinkData keeps only index
                    // and code, and each name goes into LinkTitles as a serialized TipLinkTitle
                    // under the same index.
                    titleName = (Map)item.remove("name");
					String index = item.get("index").toString();
					TipLinkTitle titleObj = new TipLinkTitle();
					titleObj.setIndex(index);
					titleObj.setDisplayName(LocaleString.fromMap(titleName));
					linkTitles.add(serializer.serializeToMap(titleObj, null));
				}
				if (flag) {
					data.put("LinkData", items);
					data.put("LinkTitles", linkTitles);
				}

			}
		} else { // 基于表单配置
			// The billno basedata value supplies its number; a value that is not a DynamicObject
			// leaves the number blank, which is rejected next.
			Object value = this.getModel().getValue(BILL_NO);
			String billno = "";
			if (value instanceof DynamicObject) {
				billno = ((DynamicObject) value).getString("number");
			}
			String triggerType = (String) this.getModel().getValue(TRIGGER_TYPE_BILL);
			if (StringUtils.isBlank(billno)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("表单号不能为空。",
								"TipsSettingPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}

			// The number must also exist in the metadata before the bill form is accepted.
			boolean isExists = MetadataDao.checkNumber(billno);
			if (!isExists) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请填入存在的表单号。",
								"TipsSettingPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}

			data.put("Type", "bill");
			data.put("Billno", billno);
			data.put(TRIGGER_TYPE, StringUtils.isNotBlank(triggerType) ? triggerType : CLICKTYPE);

		}
		para.put(VALUE, data);
		// The data goes to the parent before the view closes; every validation failure above
		// returns early, so the dialog stays open.
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	private DcJsonSerializer getSerializer() {
		// The binder knows the Tips and TipLinkTitle types, so the same serializer reads Tips when
		// loading and writes TipLinkTitle maps when saving.
		List<IDataEntityType> dts = new ArrayList<IDataEntityType>(1);
		dts.add(OrmUtils.getDataEntityType(Tips.class));
		dts.add(OrmUtils.getDataEntityType(TipLinkTitle.class));
		DcBinder binder = new ListDcxmlBinder(false, dts);
		return new DcJsonSerializer(binder);
	}

	private void deleteComboItem() {

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataModel model = this.getView().getService(IDataModel.class);
		int[] rowIndexs = proxy.getEntryState(ENTRY_KEY).getSelectedRows();
		// An empty selection, or a first selected index of -1, counts as nothing selected and
		// shows a tip for 3000 ms.
		if (rowIndexs.length > 0 && rowIndexs[0] != -1) {
			model.deleteEntryRows(ENTRY_KEY, rowIndexs);
			return;
		} else {
			this.getView()
					.showTipNotification(
							ResManager
									.loadKDString("请选择要执行的数据。", "TipsSettingPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]),
							Integer.valueOf(3000));
			return;
		}

	}

	private void addComboItem() {
		IDataModel model = this.getView().getService(IDataModel.class);
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
		model.getDataEntity(true);
		// Appends one empty link row and selects it in the grid.
		int newRowKey = model.createNewEntryRow(ENTRY_KEY);
		grid.selectRows(newRowKey, true);
	}

	@SuppressWarnings("unchecked")
	private boolean showIconConfigVisiable() {

		// The "_Type_" custom parameter takes priority over the first context item; with neither,
		// the showicon option stays hidden.
		String listType = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
		if (StringUtils.isNotBlank(listType)) {
			return canModifyShowIconControl.contains(listType);
		}

		JSONArray context = (JSONArray) this.getView().getFormShowParameter().getCustomParam("context");

		if (context != null && context.size() > 0) {

			JSONObject item = context.getJSONObject(0);
			String type = item.getString(TYPE);
			return canModifyShowIconControl.contains(type);
		}
		return false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only in mobile contexts is the form lookup limited to MobileBillFormModel and
		// MobileFormModel; on PC it is left unfiltered.
		if(isFromMobile()) {
			List<String> filterParm = new ArrayList<String>(2);
			filterParm.add("MobileBillFormModel");
			filterParm.add("MobileFormModel");
			QFilter qFilter = new QFilter("modeltype", "in", filterParm);
			evt.addCustomQFilter(qFilter);
		}
		
	}
}
