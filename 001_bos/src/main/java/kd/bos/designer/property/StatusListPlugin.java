/*
 * Edits a list of status items in the designer through an entry grid and sends the edited list
 * back to the calling form. On creation, init reads the "context" custom parameter into maps of
 * entity names, user fields and date fields. The grid is then filled from the "value" parameter,
 * or from four default statuses, and initCombo turns those maps into the options of two dropdowns.
 * OK turns each grid row into a map, checks that keys and names are non-blank and unique, assigns
 * Ids and returns the list. Clicking the image field opens a modal picture selector, and
 * closedCallBack writes the picked image into the focused row.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.property.alias.StatusListPropertyConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class StatusListPlugin extends AbstractFormPlugin implements ClickListener
{
	/**
	 * 状态图片
	 */
	private static final String STATUS_IMAGE = "statusimage";
	/**
	 * Holds the initial status list in the custom parameters and the chosen image path in the
	 * picture selector's return data.
	 */
	private static final String VALUE = "value";
	/**
	 * 状态值
	 */
	private static final String STATUS_KEY ="statuskey";
	/**
	 * 状态名称
	 */
	private static final String STATUS_NAME = "statusname";
	/**
	 * 经办人
	 */
	private static final String OPERATIONER_KEY="operationerkey";
	/**
	 * 经办日期
	 */
	private static final String OPERATION_DATE_KEY="operationdatekey";
	/**
	 * 清空经办
	 */
	private static final String CLEAR_OPERATION_KEY = "clearoperationkey";
	/**
	 * Holds the metadata type of each context item, and is set to "StatusItem" on every item
	 * returned to the parent.
	 */
	private static final String TYPE = "_Type_";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Only the first inner list is read; it holds the metadata item maps, each with _Type_, Id,
	 * Key, Name and ParentId.
	 */
	private List<List<Map<String, Object>>> context;
	/**
	 * 实体列表
	 */
	private Map<String, Object> mapEntrys = new HashMap<>();
	/**
	 * 经办人
	 */
	private Map<String, Object> operationer = new HashMap<>();
	/**
	 * 经办日期
	 */
	private Map<String, Object> operationDate = new HashMap<>();
	
	public StatusListPlugin()
	{

	}
	/**
	 * Key of the entry grid; it names both the entry in the model and the grid control.
	 */
	public static final String entryStatusControlKey="entrystatuscontrol";
	
	@Override
	public void initialize()
	{
		// Of these buttons, click acts only on btnok and btncancel.
		this.addClickListeners("btnnew","btnok","btncancel","btnselect","btnselectall","btnselectnone");
		
		// Registering the image field makes a click on it reach click with a non-Button source.
		this.addClickListeners(STATUS_IMAGE);
		
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void createNewData(BizDataEventArgs e) {
    	
    }  
  
    
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e)
	{
		// Must run before initCombo, which reads the maps that init fills.
		init();
		Object value=this.getView().getFormShowParameter().getCustomParam(VALUE);
		List<Map<String, Object>> statusList;
		// A List passed by the caller is used as it is; anything else falls back to the four
		// default statuses.
		if(value instanceof List)
		{
			statusList=(List<Map<String, Object>>) value;
		}
		else
		{
			statusList=getBillStatuControlInfo();
		}
		if(!statusList.isEmpty())
		{
			//创建批量分录
			int[] rowKey=this.getModel().batchCreateNewEntryRow(entryStatusControlKey, statusList.size());
			int i=0;
			String rootUrl=UrlService.getDomainContextUrl();
			for(Map<String, Object> mapItem:statusList)
			{
				int index=rowKey[i];
				// Images are kept as paths relative to the domain, so the domain URL is added here
				// for display and removed again in close.
				if(StringUtils.isNotBlank(mapItem.get(STATUS_IMAGE)))
				{
					this.getModel().setValue(STATUS_IMAGE, rootUrl+mapItem.get(STATUS_IMAGE), index);
				}
				this.getModel().setValue(STATUS_KEY, mapItem.get(STATUS_KEY),index);
				this.getModel().setValue(STATUS_NAME, mapItem.get(STATUS_NAME),index);
				this.getModel().setValue(OPERATIONER_KEY, mapItem.get(OPERATIONER_KEY),index);
				this.getModel().setValue(OPERATION_DATE_KEY, mapItem.get(OPERATION_DATE_KEY),index);
				this.getModel().setValue(CLEAR_OPERATION_KEY, mapItem.get(CLEAR_OPERATION_KEY),index);
				// Keeps the item's existing Id so that close reuses it instead of creating a new
				// one.
				this.getModel().setValue("trueid", mapItem.get("Id"), index);
				i++;
			}
			initCombo();
			
			//初始选中第一行
			IClientViewProxy viewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
			// Marks row 0 as selected both in the client grid and in the server-side entry state.
			viewProxy.invokeControlMethod(entryStatusControlKey, "selectRows", new Object[] { 0 });
			viewProxy.getEntryState(entryStatusControlKey).selectRow(0);
		}
	}
    @Override
	public void click(EventObject evt) {
		Object src = evt.getSource();
		// 根据不同的按钮执行不同的操作
		if (src instanceof Button) {
			Button btn = (Button) src;
			// Lower-casing with Locale.ENGLISH lets a mixed-case button key still match the cases
			// below.
			switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
			case "btnok":
				close();
				break;
			case "btncancel":
				cancel();
				break;
			default:break;

			}
		} else if (STATUS_IMAGE.equalsIgnoreCase(((Control) src).getKey())) {
			showImageSelector(evt);
		}
	}
	@SuppressWarnings("unchecked")
	private void init() {
		this.context = (List<List<Map<String, Object>>>) getView()
				.getFormShowParameter().getCustomParams().get("context");
		// With no context, the maps stay empty and each dropdown gets only the blank option.
		if (context == null) {
			return;
		}
		// The first pass fills mapEntrys before any field is read, because the second pass looks
		// up each field's ParentId in it.
		for (Map<String, Object> item : context.get(0)) {
			String type = (String) item.get(TYPE);
			String name = (String) item.get("Name");
			String id = (String) item.get("Id");
			if (type.equalsIgnoreCase("EntryEntity")
					|| type.equalsIgnoreCase("SubEntryEntity")
					|| type.equalsIgnoreCase("BillEntity")
					|| type.equalsIgnoreCase("BaseEntity")) {
				if (type.equalsIgnoreCase("BillEntity")
						|| type.equalsIgnoreCase("BaseEntity")) {
					// Bill and base entities are shown with the localized header label; entry and
					// sub-entry entities use their own Name.
					mapEntrys.put(id, ResManager.loadKDString("单据头",
							"StatusListPlugin_0", BOS_DESIGNER_PLUGIN));
				} else {
					mapEntrys.put(id, name);
				}
			}
		}
		for (Map<String, Object> item : context.get(0)) {
			String type = (String) item.get(TYPE);
			String key = (String) item.get("Key");
			String name = (String) item.get("Name");
			String parentId = (String) item.get("ParentId");
			String id = (String) item.get("Id");
			// Only types containing "Field" are used: UserField goes to operationer, and DateField
			// or DateTimeField goes to operationDate. A blank ParentId uses the header format;
			// otherwise, for example, name "Auditor" in entry "Items" gives "Items.Auditor".
			if (type.contains("Field")) {
				if (type.equalsIgnoreCase("UserField")) {
					if (StringUtils.isBlank(parentId)) {
						operationer.put(key, String.format(ResManager.loadKDString("单据头.%s", "StatusListPlugin_1", BOS_DESIGNER_PLUGIN), name));
					} else {
						operationer.put(key,mapEntrys.get(parentId) + "." + name);
					}
				} else if (type.equalsIgnoreCase("DateField")
						|| type.equalsIgnoreCase("DateTimeField")) {
					if (StringUtils.isBlank(parentId)) {
						operationDate.put(key, String.format(ResManager.loadKDString("单据头.%s", "StatusListPlugin_1", BOS_DESIGNER_PLUGIN), name));
					} else {
						operationDate.put(key, mapEntrys.get(parentId) + "."
								+ name);
					}
				}
			}
		}
	}
   /**
    * 初始化状态整体控制中的默认数据
    * @return
    */
	private List<Map<String,Object>> getBillStatuControlInfo()
	{
		// Four defaults, keys A to D; only D has clearoperationkey set to true.
		List<Map<String,Object>> statusList=new ArrayList<>();
		//创建
		Map<String,Object> mapCJ=new HashMap<>();
		mapCJ.put(STATUS_KEY, "A");
		mapCJ.put(STATUS_NAME, ResManager.loadKDString("创建","StatusListPlugin_2",BOS_DESIGNER_PLUGIN));
		mapCJ.put(OPERATIONER_KEY, "");
		mapCJ.put(OPERATION_DATE_KEY, "");
		mapCJ.put(CLEAR_OPERATION_KEY, false);
		statusList.add(mapCJ);
		//审核中
		Map<String,Object> mapSHZ=new HashMap<>();
		mapSHZ.put(STATUS_KEY, "B");
		mapSHZ.put(STATUS_NAME, ResManager.loadKDString("审核中","StatusListPlugin_3",BOS_DESIGNER_PLUGIN));
		mapSHZ.put(OPERATIONER_KEY, "");
		mapSHZ.put(OPERATION_DATE_KEY, "");
		mapSHZ.put(CLEAR_OPERATION_KEY, false);
		statusList.add(mapSHZ);
		//已审核
		Map<String,Object> mapYSH=new HashMap<>();
		mapYSH.put(STATUS_KEY, "C");
		mapYSH.put(STATUS_NAME, ResManager.loadKDString("已审核","StatusListPlugin_4",BOS_DESIGNER_PLUGIN));
		mapYSH.put(OPERATIONER_KEY, "");
		mapYSH.put(OPERATION_DATE_KEY, "");
		mapYSH.put(CLEAR_OPERATION_KEY, false);
		statusList.add(mapYSH);
		//重新审核
		Map<String,Object> mapCXSH=new HashMap<>();
		mapCXSH.put(STATUS_KEY, "D");
		mapCXSH.put(STATUS_NAME, ResManager.loadKDString("重新审核","StatusListPlugin_5",BOS_DESIGNER_PLUGIN));
		mapCXSH.put(OPERATIONER_KEY, "");
		mapCXSH.put(OPERATION_DATE_KEY, "");
		mapCXSH.put(CLEAR_OPERATION_KEY, true);
		statusList.add(mapCXSH);
		return statusList;
	}
	private void cancel()
	{
		this.getView().close();
	}
	private void close()
    {
    	
    	DynamicObjectCollection dyc=this.getModel().getEntryEntity(entryStatusControlKey);
    	List<DynamicObject> lstItem=dyc;
    	// Each row becomes a map keyed by every property name of the entry type, so grid fields
    	// pass through without being listed.
    	int size=dyc.getDynamicObjectType().getProperties().size();
    	
    	List<Map<String,Object>> statusList=new ArrayList<Map<String,Object>>(16);
    	for(DynamicObject dyItem:lstItem)
    	{
    		Map<String,Object> map=new HashMap<String,Object>(16);
    		for(int i=0;i<size;i++)
			{
    			String propName=((IDataEntityProperty)dyc.getDynamicObjectType().getProperties().get(i)).getName();
    			Object obj=dyItem.get(propName);
    			
    			// For a value R + "/img/a.png", where R is the domain URL, the map receives
    			// "/img/a.png", matching the relative form read in afterCreateNewData.
    			if(STATUS_IMAGE.equals(propName) && null!=obj)
    			{
    				//如果图片地址包含域名地址则去掉
    				String temp = (String)obj;
    				String rootUrl=UrlService.getDomainContextUrl();
    				if(null != temp && temp.contains(rootUrl))
    				{
    					map.put(propName, temp.substring(rootUrl.length()));
    				}
    			}
    			else
    			{
    				map.put(propName, obj);
    			}
			}
    		
    		statusList.add(map);
    	}
    	
    	// When the check fails, a tip is shown and the dialog stays open with the rows unchanged.
    	if(checkData(statusList))
    	{
    		for(Map<String,Object> map:statusList)
    		{
    			String trueId=(String)map.get("trueid");
    			String id;
    			// A row with no trueid is new and gets a fresh Uuid16 Id; an existing row keeps
    			// its Id.
    			if(StringUtils.isBlank(trueId))
    			{
    				id=Uuid16.create().toString();
    			}
    			else
    			{
    				id=trueId;
    			}
    			map.put(TYPE, "StatusItem");
    			map.put("Id", id);
    		}
    		
    		
    		// Returns the list as JSON and as raw maps, plus an alias built by
    		// StatusListPropertyConverter. It also echoes itemId, metaType and propertyName from
    		// this dialog's parameters.
    		Map<String,Object> para=new HashMap<String,Object>();
    		para.put("StatusItems", SerializationUtils.toJsonString(statusList));
    		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
    		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
    		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
    		para.put("value", statusList);
    		para.put("alias", new StatusListPropertyConverter().convert(statusList));
    		
    		List<Map<String,Object>> paras=new ArrayList<Map<String,Object>>();
    		paras.add(para);
    		// The parent receives a one-element list holding this map, and then the dialog closes.
    		this.getView().returnDataToParent(paras);
    		
    		this.getView().close();
    	}
		
    	
    	
    }
    /**
     * 初始化下拉列表
     */
    private void initCombo() {
    	
    	List<ComboItem> operationerList=new ArrayList<ComboItem>(16);
    	List<ComboItem> operationDateList=new ArrayList<ComboItem>(16);
    	ComboEdit comboOperationer=(ComboEdit)this.getView().getControl(OPERATIONER_KEY);
    	ComboEdit comboOperationDate=(ComboEdit)this.getView().getControl(OPERATION_DATE_KEY);
    	// The blank option comes first so a row can have no operator or date; the same instance is
    	// placed in both lists.
    	ComboItem comboItemNone=new ComboItem(new LocaleString(""),"");
    	operationerList.add(comboItemNone);
    	operationDateList.add(comboItemNone);
    	// Options follow HashMap iteration order, so their order is not fixed.
    	for(Entry<String, Object> set:operationer.entrySet())  
    	{
    		ComboItem comboItem=new ComboItem(new LocaleString((String)set.getValue()),(String)set.getKey());
    		operationerList.add(comboItem);
    	}
    	for(Entry<String, Object> set:operationDate.entrySet())  
    	{
    		ComboItem comboItem=new ComboItem(new LocaleString((String)set.getValue()),(String)set.getKey());
    		operationDateList.add(comboItem);
    	}
    	comboOperationer.setComboItems(operationerList);
    	comboOperationDate.setComboItems(operationDateList);
	}
	
	/**
	 * 校验状态列表
	 * @param statusList
	 * @return
	 */
	private boolean checkData(List<Map<String,Object>> statusList)
	{
		//非空校验，唯一性校验
		if(statusList!=null && statusList.size()>0)
		{
			Set<String> keySet=new HashSet<>();
			Set<String> nameSet=new HashSet<>();
			for(Map<String,Object> item:statusList)
			{
				//状态值非空验证
				if(StringUtils.isBlank(item.get(STATUS_KEY)))
				{
					this.getView().showTipNotification(ResManager.loadKDString("状态值不能为空。","StatusListPlugin_6",BOS_DESIGNER_PLUGIN));
					return false;
				}
				//状态名称非空验证
				if(StringUtils.isBlank(item.get(STATUS_NAME)))
				{
					this.getView().showTipNotification(ResManager.loadKDString("状态名称不能为空。","StatusListPlugin_7",BOS_DESIGNER_PLUGIN));
					return false;
				}
				//状态值唯一验证
				if(!keySet.add(((String)item.get(STATUS_KEY)).toLowerCase().trim()))
				{
					this.getView().showTipNotification(ResManager.loadKDString("状态值重复。","StatusListPlugin_8",BOS_DESIGNER_PLUGIN));
					return false;
				}
				//名称唯一校验
				if(!nameSet.add(((String)item.get(STATUS_NAME)).toLowerCase().trim()))
				{
					this.getView().showTipNotification(ResManager.loadKDString("状态名称重复。","StatusListPlugin_9",BOS_DESIGNER_PLUGIN));
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 打开图片选择界面
	 * @param evt
	 */
	private void showImageSelector(EventObject evt)
    {
    	FormShowParameter parameter=new FormShowParameter();
    	// Opens modally; the "selectImage" action id is the one closedCallBack matches.
    	parameter.getOpenStyle().setShowType(ShowType.Modal);
    	parameter.setFormId("ide_pictureselector");
    	parameter.setCloseCallBack(new CloseCallBack(this,"selectImage"));
    	this.getView().showForm(parameter);
    }
	/**
     * @param evt
     * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
     */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt)
	{
		if(evt.getReturnData()==null)
		{
			// A null result, such as when the selector is closed without a choice, leaves the row
			// as it is.
			return;
		}
		String actionId=evt.getActionId();
		if("selectImage".equalsIgnoreCase(actionId))
		{
			Map<String,Object> imgData=(Map<String, Object>) evt.getReturnData();
			AbstractGrid grid=(AbstractGrid) this.getView().getControl(entryStatusControlKey);
			// The selected image goes to whichever grid row has focus when the selector closes.
			int rowKey=grid.getEntryState().getFocusRow();
			String rootUrl=UrlService.getDomainContextUrl();
			// A blank value clears the image; otherwise the domain URL is added in front of the
			// returned path, as in afterCreateNewData.
			if(StringUtils.isBlank(imgData.get(VALUE)))
			{
				this.getModel().setValue(STATUS_IMAGE, "", rowKey);
			}
			else
			{
				this.getModel().setValue(STATUS_IMAGE, rootUrl+imgData.get(VALUE), rowKey);
			}
		}
	}
	
}
