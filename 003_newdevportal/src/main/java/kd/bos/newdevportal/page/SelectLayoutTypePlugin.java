/*
 * Builds the layout-type picker shown before a page is created. afterCreateNewData adds a single
 * listbox tab and fills a card entry with the PC layout types from GetPageTemplatePlugin whose
 * modelType matches the one passed in, each row carrying its small icon. afterBindData then
 * selects row 0 and highlights the PC tab. Clicking a row shows that type's large picture, and
 * next opens bos_devpn_crepage with this form's parameters plus the chosen description and picture
 * URL. The PC tab reloads the list, the mobile tab only shows a notice, and the close callback
 * decides whether to pass data up or just close.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.url.UrlService;

/**
 * 创建页面 -- 选择布局
 */
public class SelectLayoutTypePlugin extends AbstractFormPlugin implements RowClickEventListener{
	
	/** 引用按钮：下一步 */
	private static final String BTN_NEXT = "next";
	/** 引用按钮：pc */
	private static final String BTN_PC = "pc";
	/** 引用按钮：mobile */
	private static final String BTN_MOBILE = "mobile";
	/** 引用控件：布局类型 */
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	/**
	 * 注册监听事件
	 * 
	 * @param e 事件对象
	 * @return void
	 */
	@Override
	public void registerListener(EventObject e) {
		// Both tabs and the next button share click, and row clicks go to entryRowClick for the
		// large preview.
		addClickListeners(BTN_NEXT, BTN_PC, BTN_MOBILE);
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Listbox listbox = this.getView().getControl("listboxap");
		List<ListboxItem> listboxItems = new ArrayList<>();
		ListboxItem node = new ListboxItem();
		node.setId("type");
		node.setContent(ResManager.loadKDString("布局类型", "SelectLayoutTypePlugin_0",BOS_DEVPORTAL_NEW_PLUGIN));
		listboxItems.add(node);
		listbox.addItems(listboxItems);
		
		// Only PC layouts are loaded at first, and modelType comes from the opener's custom
		// parameters.
		String modelType =(String) this.getView().getFormShowParameter().getCustomParam("modelType");
		this.loadLayoutTypeData("pc",modelType);
	}

	private void loadLayoutTypeData(String clientType,String modelType) {
		// 清空布局模板数据
		this.getModel().deleteEntryData(ENTRY_ENTITY);

		List<Map<String, Object>> datas = GetPageTemplatePlugin.getLayoutTypeInfos();
		if (datas.isEmpty()) {
			return;
		}
		
		// 根据ClientType和ModelType过滤
		List<Map<String, Object>> clientDatas = datas.stream().filter(t -> StringUtils.equals(String.valueOf(t.get("client")), clientType))
				.filter(t -> StringUtils.equals(String.valueOf(t.get("modelType")), modelType)).collect(Collectors.toList());

		// The grid was already cleared above, so no match leaves it with no rows.
		if (clientDatas.isEmpty()) {
			return;
		}

		CardEntry cardEntry = this.getControl(ENTRY_ENTITY);// 分录控件对象
		// 创建新行
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, clientDatas.size());// 批量创建分录行
		int i = 0;// 行索引
		for (Map<String, Object> clientData : clientDatas) {
			// 设置数据
			this.getModel().setValue("type", clientData.get("name"), i);
			this.getModel().setValue("id", clientData.get("id"), i);
			// Each row gets custom properties that set its smallimageap image from the record's
			// vectorap key.
			cardEntry.setCustomProperties(ENTRY_ENTITY, i, toImageKey((String)clientData.get("vectorap")));
			i++;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// 默认选中第一行
		this.selectFirst();
		// The PC tab is painted blue and the mobile tab dark, the same as after pressing the PC
		// tab.
		this.setButtonForeColor(BTN_PC, "#5582F3");
		this.setButtonForeColor(BTN_MOBILE, "#212121");
	}

	/**
	 * 默认选中结点
	 * 
	 * @return void
	 */
	private void selectFirst() {
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.selectRows(0);
	}

	/**
	 * Builds {smallimageap: {imageKey: domain context URL + imageKey}}, so a relative key such as
	 * icons/x.png gets the current domain context in front of it.
	 */
	private Map<String, Object> toImageKey(String imageKey) {
		Map<String, Object> root = new HashMap<>();
		Map<String, Object> map = new HashMap<>();
		String domainUrl = UrlService.getDomainContextUrl();
		map.put("imageKey", domainUrl + imageKey);
		root.put("smallimageap", map);
		return root;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		String modelType = (String) getView().getFormShowParameter().getCustomParam("modelType");
		if (BTN_NEXT.equals(key)) {// 下一步
			this.next();
		} else if (BTN_PC.equals(key)) {
			// Pressing PC reloads the list, selects the first row again and repaints the tabs.
			// Pressing mobile only shows a notice and leaves the list as it is.
			this.loadLayoutTypeData("pc",modelType);
			this.selectFirst();
			this.setButtonForeColor(BTN_PC, "#5582F3");
			this.setButtonForeColor(BTN_MOBILE, "#212121");
		} else if (BTN_MOBILE.equals(key)) {
			// 提示未开放
			this.getView().showConfirm(ResManager.loadKDString("功能开发中，请期待。","SelectLayoutTypePlugin_1",BOS_DEVPORTAL_NEW_PLUGIN), MessageBoxOptions.OK);
		} 

	}

	/**
	 * 设置按钮字体颜色
	 * 
	 * @param key 按钮标识
	 * @param foreColor 颜色代码
	 * @return void
	 */
	private void setButtonForeColor(String key, String foreColor) {
		// tab标签是按钮,设置字体颜色
		Map<String, Object> paramMap = new HashMap<>(); // 控件属性map
		// fc is the font color property sent through updateControlMetadata.
		paramMap.put("fc", foreColor);// 字体颜色
		this.getView().updateControlMetadata(key, paramMap);
	}

	/**
     * 点击下一步
     * @return void
     */
    private void next() {
    	// 获取选中的分录行
		 EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
    	 // Only the first selected row is used.
    	 int[] selectRows = entryGrid.getSelectRows();
		 if(selectRows.length == 0) {
		   this.getView().showTipNotification(ResManager.loadKDString("请先选择模板类型。", "SelectLayoutTypePlugin_2",BOS_DEVPORTAL_NEW_PLUGIN));
		   return;
		 }
		FormShowParameter formShowParameter = new FormShowParameter();
		// 布局设置
		formShowParameter.setFormId("bos_devpn_crepage");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// All of this form's custom parameters, modelType included, are copied first, so the
		// description and imageUrl set next replace any entries with the same name.
		formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		// 传选中的布局类型描述
		formShowParameter.setCustomParam("description", this.getModel().getValue("type", selectRows[0]));
		// The picture URL is looked up from the id of the selected row, so the default row 0
		// selected in afterBindData also gets its picture.
		String selectedId = (String) this.getModel().getValue("id", selectRows[0]);
		String selectedUrl = (String) GetPageTemplatePlugin.getLayoutTypeInfos().stream()
				.filter(t -> StringUtils.equals(String.valueOf(t.get("id")), selectedId))
				.findFirst().orElseGet(() -> new HashMap<>(10)).get("pictureurl");
		formShowParameter.setCustomParam("imageUrl", selectedUrl); // 传大图地址
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "next_closeCallBack"));
		this.getView().showForm(formShowParameter);
    }

	/**
	 * 行点击事件：改变图标的大图显示
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IImage image = (IImage) this.getControl("imageap");
		// A negative row index means the selection was cleared, so the picture and the description
		// field are emptied.
		if (evt.getRow() < 0) {
			image.setUrl("");// 取消选中
			this.getModel().setValue("textareafield", "");// 描述
			return;
		}
		// 获取布局类型Id
		String id = (String) this.getModel().getValue("id", evt.getRow());

		// 获得当前Id的图标大图PictureUrl
		Optional<Map<String, Object>> value = GetPageTemplatePlugin.getLayoutTypeInfos().stream().filter(t -> StringUtils.equals(String.valueOf(t.get("id")), id))
				.findFirst();
		// An id with no match falls back to an empty map, which gives a null URL.
		String pictureUrl = (String) value.orElseGet(() -> new HashMap<>(10)).get("pictureurl");
		// 渲染大图
		image.setUrl(pictureUrl);
		// 页面缓存图片
		this.getPageCache().put("imageUrl_cache", pictureUrl);
	}

	/**
     * 关闭回调
     * @param closedCallBackEvent 回调事件对象
     * @return void
     */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		// No return data closes this form as well.
		if(returnData == null){
			getView().close();
		} else if (returnData instanceof Map) {
			// 判断子列表关闭还是回调
			boolean isCancel = Boolean.parseBoolean((String.valueOf(((Map<?, ?>) returnData).get("isBack"))));
			if(!isCancel) {
				// 父表单
				getView().returnDataToParent(returnData);
				getView().close();
			}
		}
	}

}
