/*
 * Edits full-text index settings, where an entity selection drives the default index fields.
 * Choosing a basedata entity fills in its number and name properties, and choosing a bill fills in
 * its bill number property. Other entity types, or clearing the entity, empty the field. The
 * button on the index field opens a modal field picker for the selected entity, and the close
 * callback writes the picked value back.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 全文索引表单插件
 *
 */
public class FullTextIndexPlugin extends AbstractFormPlugin implements ICloseCallBack{
	/**
	 * 索引字段
	 */
	private static final String F_FIELD_NAME = "ffieldname";
	
	/**
	 * Entity selection field; its value is a DynamicObject whose "dentityid" holds the entity id
	 * used for metadata lookups.
	 */
	private static final String F_ENTITY_NUMBER = "fentitynumber";
	
	private static final String IDE_LIST_FIELDID = "ide_listfieldid";

	@Override
	public void registerListener(EventObject e) {
        TextEdit fieldnameedit = (TextEdit)this.getControl(F_FIELD_NAME);
        // Listens for the button on the index field so that click can open the picker.
        fieldnameedit.addButtonClickListener(this);
		super.registerListener(e);
	}

	
    @Override
    public void click(EventObject evt) {
    	String key = ((Control) evt.getSource()).getKey();
    	if (F_FIELD_NAME.equalsIgnoreCase(key.toLowerCase())) {
            // The picker needs an entity id, so the click is refused until an entity is selected.
            if (this.getModel().getValue(F_ENTITY_NUMBER) == null) {
                this.getView().showMessage(ResManager.loadKDString("请先选择实体对象", "FullTextIndexPlugin_0", "bos-designer-plugin", new Object[0]));
                return;
            }
            showForm();
        }
    	
    }
    
	@Override
	public void propertyChanged(PropertyChangedArgs propertychangedargs) {
		if(propertychangedargs.getProperty().getName().equalsIgnoreCase(F_ENTITY_NUMBER)) {
			DynamicObject entityObject = (DynamicObject) this.getModel().getValue(F_ENTITY_NUMBER);
			// 实体对象被清空时同时清空索引字段
			if (entityObject == null) {
				this.getModel().setValue(F_FIELD_NAME, "");
				return;
			}
			// Defaults depend on the entity type read from the metadata cache.
			MainEntityType mainEntityType=EntityMetadataCache.getDataEntityTypeById(entityObject.getString("dentityid"));
			if(mainEntityType instanceof BasedataEntityType) {
				List<String> fieldList = new ArrayList<String>();
				BasedataEntityType basedataEntityType=(BasedataEntityType) mainEntityType;
				if(StringUtils.isNotEmpty(basedataEntityType.getNumberProperty())) {
					fieldList.add(basedataEntityType.getNumberProperty());
				}
				if(StringUtils.isNotEmpty(basedataEntityType.getNameProperty())) {
					fieldList.add(basedataEntityType.getNameProperty());
				}
				// Joined with commas; for example, number "number" and name "name" give
				// "number,name". An entity with neither property gives an empty string.
				this.getModel().setValue(F_FIELD_NAME, StringUtils.join(fieldList.toArray(), ','));
			}else if(mainEntityType instanceof BillEntityType) {
				BillEntityType billEntityType = (BillEntityType) mainEntityType;
				if (StringUtils.isNotEmpty(billEntityType.getBillNo())) {
					this.getModel().setValue(F_FIELD_NAME, billEntityType.getBillNo());
				} else {
					this.getModel().setValue(F_FIELD_NAME, "");
				}
			}else {
				this.getModel().setValue(F_FIELD_NAME, "");
			}
		}
	}




	private void showForm() {
        DynamicObject entityObject = (DynamicObject) this.getModel().getValue(F_ENTITY_NUMBER);
        // Non-null here, because click checks the entity before calling showForm.
        String entityId = entityObject.getString("dentityid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_LIST_FIELDID);
        parameter.setCaption(ResManager.loadKDString("选择索引字段", "FullTextIndexPlugin_1", "bos-designer-plugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, IDE_LIST_FIELDID);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("entityId", entityId);
        // Multi-selection is allowed, and only text, localetext and textarea fields are offered,
        // without sequence or base-data fields.
        parameter.setCustomParam("isMulti", true);
        parameter.setCustomParam("isNeedSeq", false);
        parameter.setCustomParam("isNeedBaseData", false);
        // The current index field value is passed so the picker can show it as already checked.
        parameter.setCustomParam("checkedFields", this.getModel().getValue(F_FIELD_NAME));
        List<String> fieldTypes = new ArrayList<>();
        fieldTypes.add("text");
        fieldTypes.add("localetext");
        fieldTypes.add("textarea");
        parameter.setCustomParam("fieldTypes", fieldTypes);
        this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the picker opened by showForm is handled; a null result, as on cancel, leaves the
		// field unchanged.
		if (IDE_LIST_FIELDID.equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> fieldList = (List<Map<String, Object>>) e.getReturnData();
			if (fieldList == null) {
				return;
			}
			// Only the "value" of the first returned entry is written into the index field.
			this.getModel().setValue(F_FIELD_NAME, fieldList.get(0).get("value"));
		}
		
	}

}
