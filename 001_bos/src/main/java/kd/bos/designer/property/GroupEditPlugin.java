/*
 * Edits one row of a group table, whose physical table name arrives in the "table" custom
 * parameter, and writes it directly with BusinessDataWriter. initialize and beforeDoOperation
 * point the form's entity type and its multi-language property at that table and its locale table.
 * afterCreateNewData fills the fields from the "value" map, and OK runs validate and then
 * saveData. Saving builds a fresh data object from the model, and an existing row is deleted and
 * reinserted within one transaction. The parent number control opens the modal "bos_groupedit"
 * form, whose returned parentid is copied back into the model.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.sequence.SequenceReader;

/**
 * 分组表编辑插件
 *
 */
public class GroupEditPlugin extends AbstractBillPlugIn implements ClickListener{
	
	/**
	 * These are custom-parameter keys: "table" holds the group table name and "value" holds the
	 * map that describes the row being edited.
	 */
	private static final String TABLE = "table";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String PARENTID = "parentid";
	private static final String VALUE = "value";
	
	private static final String NUMBER = "number";
	private static final String MULTI_LANGUAGE_TEXT = "MultiLanguageText";
	private static final String DESCRIPTION = "description";
	private static final String CONTINUE_ADD = "continueadd";

	@Override
	public void initialize() {
		this.addClickListeners(new String[]{"btncancel", "btnok"});
		Map<String, Object> valueMap = this.getView().getFormShowParameter().getCustomParams();
		// When the "table" parameter is missing or blank, only a tip is shown and the entity type
		// keeps its previous aliases.
		if (valueMap == null || StringUtils.isBlank(valueMap.get(TABLE))) {
			this.getView().showTipNotification(ResManager.loadKDString("分组表名不能为空。", "GroupEditPlugin_0", BOS_DESIGNER_PLUGIN));
			return;
		}
		String tableName = valueMap.get(TABLE).toString();
		initMainEntityType(tableName);
	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		if ("btnok".equalsIgnoreCase(c.getKey())) {
			saveData();
		} else if ("btncancel".equalsIgnoreCase(c.getKey())) {
			this.getView().close();
		} else if ("parentnumber".equalsIgnoreCase(c.getKey())) {
			groupEdit();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		FormOperate c = (FormOperate)args.getSource();
		// The "table" parameter is applied again as the entity type alias whenever the operation
		// key is "save", matched ignoring case.
		if ("save".equalsIgnoreCase(c.getOperateKey())) {
			Map<String, Object> valueMap = this.getView().getFormShowParameter().getCustomParams();
			String tableName = valueMap.get(TABLE).toString();
			MainEntityType entityType = getView().getModel().getDataEntityType();
			entityType.setAlias(tableName);
		}
	}
	
	/**
	 * Opens "bos_groupedit" modally under the same parent form. It passes the current parentid
	 * plus the edited row's fid and table name, and its close arrives in closedCallBack with the
	 * action id "edit".
	 */
	private void groupEdit() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", "bos_groupedit");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this,"edit"));		
		showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(PARENTID, getModel().getValue(PARENTID));
		Map<String, Object> map = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		valueMap.put("fid", map.get("fid"));
		valueMap.put("tableName", map.get(TABLE).toString());
		showParameter.setCustomParam("value", valueMap);
		this.getView().showForm(showParameter);	
	}
	
	/**
	 * Rejects a blank number or name, then scans every row of the table. A row is skipped when it
	 * is the row being edited or when it has a different number, so only another row with an equal
	 * number fails. Example: when editing fid "5" with number "A01", row 5/A01 is skipped but row
	 * 7/A01 blocks the save. With no fid, any row numbered A01 blocks it.
	 */
	private boolean validate() {
		Object number = getModel().getValue(NUMBER);
		Object name = getModel().getValue("name");
		Map<String, Object> valueMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		if (StringUtils.isBlank(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "GroupEditPlugin_1", BOS_DESIGNER_PLUGIN));
			return false;
		}
		if (StringUtils.isBlank(name)) {
			this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "GroupEditPlugin_2", BOS_DESIGNER_PLUGIN));
			return false;
		}
		Object fid = valueMap.get("fid");
		boolean idEmpty = false;
		if(fid == null || fid.toString().trim().isEmpty()) {
			idEmpty = true;
		}
		List<Map<String, Object>> formList = BasedataGroupManager.getTableData((String)valueMap.get(TABLE));
		for(Map<String, Object> map : formList ) {
			if((!idEmpty && fid.toString().equals(map.get("fid"))) || !number.toString().equals(map.get(NUMBER))) {
				continue;
			}
			this.getView().showTipNotification(ResManager.loadKDString("此编码已存在。", "GroupEditPlugin_3", BOS_DESIGNER_PLUGIN));
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a new data object from the model and saves it to the aliased table. Locale rows come
	 * from the union of the locale keys in name and description, one row per locale with its own
	 * pkid. A locale set only in the description therefore still gets its own row.
	 */
	private void saveData() {
		if(!validate()) {
			return;
		}
		Map<String, Object> valueMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		MainEntityType entityType = getView().getModel().getDataEntityType();
		String tableName = entityType.getAlias();
		DynamicObject[] dataEntities = new DynamicObject[1];
		dataEntities[0] = (DynamicObject) entityType.createInstance();
		Object fid = valueMap.get("fid");
		boolean idEmpty = false;
		if(StringUtils.isBlank(fid)) {
			idEmpty = true;
		} else {
			// For an existing row, the locale collection type also gets the table name plus "_L"
			// as its alias. The same alias is set again below on every save.
			DynamicCollectionProperty localeProperty = entityType.getLocaleProperty();
			localeProperty.getDynamicCollectionItemPropertyType().setAlias(String.format("%s_L", tableName));
		}
		SequenceReader sequenceReader = new SequenceReader(DBRoute.basedata);
		DynamicCollectionProperty dp = dataEntities[0].getDynamicObjectType().getLocaleProperty();
		LocaleDynamicObjectCollection collection = (LocaleDynamicObjectCollection)dataEntities[0].get(dp);
		DynamicLocaleProperty localeProperty =(DynamicLocaleProperty)entityType.getProperty(MULTI_LANGUAGE_TEXT);
		DynamicObjectType localeType = localeProperty.getDynamicCollectionItemPropertyType();
		localeType.setAlias(String.format("%s_L", tableName));
		ILocaleString localeName = (ILocaleString) getModel().getValue("name");
		ILocaleString localeDesc = (ILocaleString) getModel().getValue(DESCRIPTION);
		HashSet<String> localeKey = new HashSet<String>();
		for (String localeString: localeName.keySet()) {
			localeKey.add(localeString);
		}
		for (String localeString: localeDesc.keySet()) {
			localeKey.add(localeString);
		}
		for (String key : localeKey) {
			DynamicObject localObject = (DynamicObject) localeType.createInstance();
			localObject.set("pkid", SequenceReader.getStringSequence(1));
			localObject.set("LocaleId", key);
			localObject.set("name", localeName.get(key));
			localObject.set(DESCRIPTION, localeDesc.get(key));
			collection.add(localObject);
		}
		
		// Each property is filled from the model by name, with three exceptions. "id" takes the
		// next value of the table's sequence for a new row, or fid parsed as an int for an
		// existing one. Multi-language text properties take the model value's default item, and
		// the locale collection property takes the rows built above.
		for (IDataEntityProperty property : entityType.getProperties()) {
			String propertyName = property.getName();
			if ("id".equals(propertyName)) {
				if(idEmpty) {
					dataEntities[0].set(propertyName, sequenceReader.getSequences(new Integer[0], tableName, 1)[0]);
				} else {
					dataEntities[0].set(propertyName, Integer.parseInt((String)fid));
				}
				continue;
			}
			if (property instanceof MuliLangTextProp) {
				ILocaleString localeString = (ILocaleString) getModel().getValue(propertyName);
				property.setValue(dataEntities[0], localeString.getDefaultItem());
				continue;
			}
			if (property instanceof DynamicLocaleProperty) {
				dataEntities[0].set(propertyName, collection);
				continue;
			}
			dataEntities[0].set(propertyName, getModel().getValue(propertyName));
		}
		// The delete and the save share the handle from TX.required(). Any throwable marks the
		// handle for rollback and is rethrown, and finally always closes it, so a failed save also
		// rolls back the delete of the old row.
		TXHandle txHandle = TX.required();
		try {
			if (!idEmpty) {
				Object[] pks = {Integer.parseInt((String)fid)};
				BusinessDataWriter.delete(entityType, pks);
			}
			BusinessDataWriter.save(entityType, dataEntities);
		} catch (Throwable e) {
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
		this.getView().showTipNotification(ResManager.loadKDString("保存成功。", "GroupEditPlugin_4", BOS_DESIGNER_PLUGIN));
		// When the continue-add box is ticked, the parent receives a map with continueadd set to
		// true before the dialog closes. Otherwise the parent receives nothing.
		if (this.getModel().getValue(CONTINUE_ADD) != null  && (Boolean)this.getModel().getValue(CONTINUE_ADD)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CONTINUE_ADD, true);
			this.getView().returnDataToParent(map);	
		}
		this.getView().close();
	}
	
	/**
	 * Expects "value" to carry an "isAdd" Boolean. When adding, the parent field is locked on the
	 * client and preset to the passed "fid". When editing, the parent comes from "fparentid" and
	 * continue-add is hidden. A "parentid" entry that is neither blank nor "0" then overrides
	 * either choice, and number, name and description are taken from "fnumber", "fname" and
	 * "fdescription".
	 */
	public void afterCreateNewData(EventObject eo) {
			Map<String, Object> valueMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams().get(VALUE);
			if (valueMap != null) {
				if (((boolean)valueMap.get("isAdd"))) {
					Map<String, Object> enableMap = new HashMap<String, Object>();
					enableMap.put("policy", "");
					enableMap.put("enable", false);
					enableMap.put("keys", new String[] {PARENTID});
					((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("setEnable", enableMap);
					getModel().setValue(PARENTID, valueMap.get("fid"));
				} else {
					getModel().setValue(PARENTID, Integer.valueOf(Integer.parseInt((String)valueMap.get("fparentid"))));
					this.getView().setVisible(false, new String[] { CONTINUE_ADD});
				}
				if (StringUtils.isNotBlank(valueMap.get("parentid")) && !"0".equals(valueMap.get("parentid"))) {
					getModel().setValue("parentid", Integer.valueOf(Integer.parseInt((String)valueMap.get("parentid"))));
				}
				getModel().setValue(NUMBER, valueMap.get("fnumber"));
				getModel().setValue("name", valueMap.get("fname"));
				getModel().setValue(DESCRIPTION, valueMap.get("fdescription"));
			}
	}
	
	private IClientViewProxy getService(Class<IClientViewProxy> serviceClass) {
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("edit".equals(e.getActionId())) {
			Map<String, Object> map = (Map<String, Object>) e.getReturnData();
			if (map != null) {
				getModel().setValue(PARENTID, map.get("parentid"));
			}
		}
	}

	/**
	 * Aliases the entity type to tableName and its multi-language property to tableName plus "_l".
	 * The same two aliases go onto the complex type and locale property of every parent-basedata
	 * property. Any other locale property gets "_l" on both itself and its item type.
	 */
	private void initMainEntityType(String tableName) {
		MainEntityType entityType = getView().getModel().getDataEntityType();
		entityType.setAlias(tableName);
		String langTableName = String.format("%s_l", tableName);
		EntityType comType = (BasedataEntityType) entityType;
		comType.setAlias(tableName);
		DynamicLocaleProperty localeProperty = (DynamicLocaleProperty)entityType.getProperties().get(MULTI_LANGUAGE_TEXT);
		localeProperty.setAlias(langTableName);

		for (IDataEntityProperty dataEntityProp : entityType.getProperties()) {
			if (dataEntityProp instanceof ParentBasedataProp) {
				EntityType subEntityProp = (EntityType) ((ParentBasedataProp) dataEntityProp).getComplexType();
				subEntityProp.setAlias(tableName);
				DynamicLocaleProperty localeProp = (DynamicLocaleProperty) subEntityProp.getProperties().get(MULTI_LANGUAGE_TEXT);
				localeProp.setAlias(langTableName);
				localeProp.getDynamicCollectionItemPropertyType().setAlias(langTableName);
			} else if (dataEntityProp instanceof DynamicLocaleProperty) {
				((DynamicLocaleProperty) dataEntityProp).setAlias(langTableName);
				((DynamicLocaleProperty) dataEntityProp).getDynamicCollectionItemPropertyType().setAlias(langTableName);
			}
		}
	}
}
