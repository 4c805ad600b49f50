/*
 * Backs the multi-select combo editor config form by converting between an editor map and an entry
 * grid. restore fills grid rows from the map's "items" (id/name pairs) and ticks isdefault for
 * each id listed in the comma-joined "default" string. storage reverses this, writing each row's
 * number as id and joining the numbers of default rows. checkData validates the grid before that
 * map is used, reporting problems on the parent view.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;

public class PropertyMComboPlugin extends PropertyBasePlugin {

	private static final String ITEMS="items";
	private static final String DEFAULT ="default";
	private static final String ISDEFAULT ="isdefault";
	private static final String ID ="id";
	private static final String NAME ="name";
	private static final String COMMA =",";
	private static final String ENTRYENTITY ="entryentity";
	private static final String NUMBER ="number";
	
	@Override
	protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
		// When items is absent or empty no rows are added, but the edit permission check at the
		// end still runs.
		JSONArray items =(JSONArray) editor.get(ITEMS);
		if(!CollectionUtils.isEmpty(items)){
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
			String defaultValue =(String) editor.get(DEFAULT);
			for(int i =0;i<items.size();i++){
				JSONObject jsonObject = items.getJSONObject(i);
				DynamicObject newRow = entryEntity.addNew();
				// The item's id goes into the row's number column, and storage maps number back to
				// id, so the two names refer to the same value.
				newRow.set(NUMBER, jsonObject.get(ID));
				newRow.set(NAME, jsonObject.get(NAME));
				// A row is default when its id equals one whole segment of the default string
				// split on commas. For example, default "a,b," with id "b" ticks the row, but id
				// "ab" does not. The trailing comma written by storage adds no empty segment,
				// because split drops trailing empty strings.
				if(Arrays.asList(defaultValue.split(COMMA)).contains((jsonObject.get(ID)).toString())){
					newRow.set(ISDEFAULT, true);
				}
			}
		}
		//添加编辑权限
		checkCurrentIsv(new String[]{"advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3"});
	}

	@Override
	protected Map storage() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.get(ENTRYENTITY);
		// With an empty grid the returned map has neither items nor default.
		Map<String,Object> mapRet = new HashMap<>(2);
		if(!CollectionUtils.isEmpty(entry)){
			List<Map<String,String>> list = new ArrayList<>(entry.size());
			StringBuilder sb = new StringBuilder();
			for(DynamicObject row:entry){
				Map<String,String> map = new HashMap<>(2);
				String number = row.getString(NUMBER);
				String name = row.getString(NAME);
				map.put(ID, number);
				map.put(NAME, name);
				list.add(map);
				if(row.getBoolean(ISDEFAULT)){
					// Every default row appends its number plus a comma, so defaults "a" and "b"
					// give "a,b,", which restore reads back correctly.
					sb.append(number).append(COMMA);
				}
			}
			mapRet.put(ITEMS, list);
			mapRet.put(DEFAULT, sb.toString());
		}
		return mapRet;
	}
	
	@Override
	protected boolean checkData(boolean isClose){
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.get(ENTRYENTITY);
		// Holds the numbers seen so far; add returns false on a number's second occurrence, which
		// triggers the duplicate tip.
		Set<String> numbers = new HashSet<>(16);
		if(!CollectionUtils.isEmpty(entry)){
			for(DynamicObject row:entry){
				String number = row.getString(NUMBER);
				String name = row.getString(NAME);
				//不能重复录入
				if(!numbers.add(number)){
					// When isClose is true the tip is suppressed and only the boolean result
					// matters; tips go to the parent view that hosts this config form.
					if(!isClose)
						this.getView().getParentView().showTipNotification(ResManager.loadKDString("下拉项编码不能重复。","PropertyMComboPlugin_0","bos-devportal-new-plugin", new Object[0]));
					return false;
				}
				// Checks run per row in this order, and the first failing row ends the loop:
				// duplicate, both blank, number blank, name blank. Two rows with the same blank
				// number therefore report a duplicate rather than a missing code.
				if(StringUtils.isBlank(number) && StringUtils.isBlank(name)){
					if(!isClose)
						this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入编码和名称。","PropertyBase_6","bos-devportal-new-plugin", new Object[0]));
					return false;
				}
				if(StringUtils.isBlank(number)){
					if(!isClose)
						this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入编码。","PropertyBase_3","bos-devportal-new-plugin", new Object[0]));
					return false;
				}
				if(StringUtils.isBlank(name)){
					if(!isClose)
						this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入名称。","PropertyBase_4","bos-devportal-new-plugin", new Object[0]));
					return false;
				}
			}
			return true;
		}else{
			if(!isClose)
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("至少录入一项数据。","PropertyBase_5","bos-devportal-new-plugin", new Object[0]));
			return false;
		}
	}

}
