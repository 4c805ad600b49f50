/*
 * Backs the position editor config form, where each of nine position codes is a boolean field on
 * the data entity. restore ticks the fields named by the editor's items and sets the default.
 * storage writes the ticked codes back as id/caption items plus the default, and checkData
 * requires at least one tick. The "default" combo offers only ticked positions and is rebuilt when
 * new data is created and whenever a position field changes.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class PropertyPositionPlugin extends PropertyBasePlugin {

	private static final String DEFAULT ="default";
	private static final String ITEMS="items";
	private static final String ID ="id";
	private static final String NAME ="name";
	
	/**
	 * The LinkedHashMap keeps the nine codes in insertion order, which fixes the order of stored
	 * items, validation and combo entries. It is filled per instance by the constructor with
	 * captions loaded at construction.
	 */
	private Map<String,Object> POSITION_MAP = new LinkedHashMap<>(9);

    public PropertyPositionPlugin() {
		POSITION_MAP.put("lt",ResManager.loadKDString("左上","PropertyPositionPlugin_0","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("lc",ResManager.loadKDString("左中","PropertyPositionPlugin_1","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("lb",ResManager.loadKDString("左下","PropertyPositionPlugin_2","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("ct",ResManager.loadKDString("中上","PropertyPositionPlugin_3","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("cc",ResManager.loadKDString("正中","PropertyPositionPlugin_4","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("cb",ResManager.loadKDString("中下","PropertyPositionPlugin_5","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("rt",ResManager.loadKDString("右上","PropertyPositionPlugin_6","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("rc",ResManager.loadKDString("右中","PropertyPositionPlugin_7","bos-devportal-new-plugin", new Object[0]));
		POSITION_MAP.put("rb",ResManager.loadKDString("右下","PropertyPositionPlugin_8","bos-devportal-new-plugin", new Object[0]));
    }

    @Override
	protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
		JSONArray items = (JSONArray) editor.get(ITEMS);
		for(int i =0;i<items.size();i++){
			JSONObject jsonObject = items.getJSONObject(i);
			// Each item's id is used directly as the name of the boolean field to tick.
			String id =  jsonObject.get(ID).toString();
            dataEntity.set(id, Boolean.valueOf(true));
		}
		// The default is copied as-is, without checking that its position is ticked.
		dataEntity.set(DEFAULT, editor.get(DEFAULT));

		//添加编辑权限
		checkCurrentIsv(null);
	}

	@Override
	protected Map storage() {
		List<Map<String,Object>> items  = new ArrayList<>(9);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Only ticked positions are stored, in map order. Ticking "cc" and then "lt" still stores
		// lt before cc, each paired with its caption as its name.
		for(Map.Entry<String,Object> entry:POSITION_MAP.entrySet()){
			boolean selected = dataEntity.getBoolean(entry.getKey());
			if(selected){
				Map<String,Object> item = new HashMap<>(2);
				item.put(ID, entry.getKey());
				item.put(NAME, entry.getValue());
				items.add(item);
			}
		}
		Map<String,Object> map = new HashMap<>(8);
		map.put(ITEMS, items);
		map.put(DEFAULT, dataEntity.getString(DEFAULT));
		return map;
	}

	@Override
	protected boolean checkData(boolean isClose){
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Passes as soon as any one position is ticked.
		for(Map.Entry<String,Object> entry:POSITION_MAP.entrySet()){
			boolean selected = dataEntity.getBoolean(entry.getKey());
			if(selected){
				return true;
			}
		}
		if(!isClose)
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择停靠位置。","PropertyPositionPlugin_9","bos-devportal-new-plugin", new Object[0]));
		return false;
	}


    @Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		for(Map.Entry<String,Object> entry:POSITION_MAP.entrySet()){
			// The changed field's name is compared to each code ignoring case. Changes to other
			// fields, such as default itself, do not rebuild the combo.
			if(entry.getKey().equalsIgnoreCase(name)){
				updateDefaultCombo();
			}
		}
	}


    @Override
	public void afterCreateNewData(final EventObject e) {
		updateDefaultCombo();
    }


	private void updateDefaultCombo() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		List<ComboItem> comboItems = new ArrayList<>();
		for(Map.Entry<String,Object> entry:POSITION_MAP.entrySet()){
			boolean selected = dataEntity.getBoolean(entry.getKey());
			if(selected){
				// Each combo entry shows the position's caption and carries the position code as
				// its value.
				LocaleString caption = new LocaleString(entry.getValue().toString());
				ComboItem comboItem = new ComboItem(caption, entry.getKey());
				comboItems.add(comboItem);
			}
		}
		ComboEdit comboEdit = (ComboEdit)this.getControl(DEFAULT);
		// All combo items are replaced each time; the current default value is not cleared here,
		// even if its position was just unticked.
		comboEdit.setComboItems(comboItems);
	}
}
