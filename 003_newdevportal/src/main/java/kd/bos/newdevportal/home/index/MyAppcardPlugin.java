/*
 * Fills a home-page card with up to ten business applications of one type, most recently touched
 * first, and switches between two types with a listbox. afterCreateNewData records this view's
 * page id in the parent cache, builds the two listbox entries with counts from getCount, and loads
 * type '0'; listbox clicks reload with '0' or '2'. refreshEntry ranks applications by their newest
 * form-metadata modifydate, tops up from the application table when fewer than ten are found, then
 * loads them and rewrites the entry grid. Row clicks and hyperlinks open the detail for the row's
 * id, and reachmore opens the full list.
 */
package kd.bos.newdevportal.home.index;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntryType;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 首页我的应用卡片插件，展示最近的自建应用和扩展应用
 *
 */
public class MyAppcardPlugin extends AbstractFormPlugin implements ListboxClickListener, HyperLinkClickListener, RowClickEventListener {
	private static final String EntityId_App = "bos_devportal_bizapp";
	private static final String EntityId_Form = "bos_devpn_formmeta";
	private static final String Key_EntryEntity = "entryentity";

	private static final String FORMID_APPLIST = "bos_devpn_applist_my";

	private static final String KEY_BTNMY = "my";
	private static final String KEY_BTNEXT = "extend";

	private static final String KINGDEE = "kingdee";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	private static final String REACH_MORE_PAGE_ID = "reachMorePageId";
	private static final String DEVNEW_ID = "0P81P2BMNRN+";
	/**
	 * Cap on displayed rows, checked in both ranking passes and in the fill loop.
	 */
	private static final int maxCout = 10;

	protected static final String KEY_MYDEVAPP_PAGEID = "myDevAppId"; //我的应用页面的pageid
	


	@Override
	public void initialize() {
		super.initialize();
		Listbox listbox = (Listbox)this.getView().getControl("listboxap");
		listbox.addListboxClickListener(this);
		EntryGrid grid = (EntryGrid)this.getControl(Key_EntryEntity);
		// Hyperlink clicks and row clicks on the grid both resolve to showAppDetail for the same
		// row.
		grid.addHyperClickListener(this);

		addClickListeners("reachmore");

		grid.addRowClickListener(this);

		

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//记录当前应用的pageid
		IFormView parentView = this.getView().getParentView();
		if(parentView != null){
			// Lets EntityObjectCardplugin find and refresh this view after an operation; nothing
			// is recorded when there is no parent view.
			parentView.getPageCache().put(KEY_MYDEVAPP_PAGEID, this.getView().getPageId());
		}
				
		Listbox listbox = (Listbox)this.getView().getControl("listboxap");

		List<ListboxItem> listboxItems = new ArrayList<>();
        ListboxItem node = new ListboxItem();
        node.setId(KEY_BTNMY);
        // Each label shows the total count for its type, computed once here; later reloads of the
        // grid do not update these counts.
        node.setContent(String.format(ResManager.loadKDString("自建应用(%s)", "MyAppcardPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getCount('0')));
        listboxItems.add(node);

        node = new ListboxItem();
		node.setId(KEY_BTNEXT);
		node.setContent(String.format(ResManager.loadKDString("扩展应用(%s)", "MyAppcardPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), getCount('2')));
        listboxItems.add(node);

        listbox.addItems(listboxItems);
        listbox.activeItem(KEY_BTNMY);

        //默认显示我的开发态的应用
        this.refreshEntry('0');
	}
	
	@Override
	public void listboxClick(ListboxEvent event) {
        // "my" loads type '0' and "extend" loads type '2', matching the two entries built in
        // afterCreateNewData; other item ids are ignored.
        switch (event.getItemId()){
            case KEY_BTNMY:
                refreshEntry('0');
                break;
            case KEY_BTNEXT:
                refreshEntry('2');
                break;
            default:
                break;
        }
    }
	
	

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int rowIndex = evt.getRow();
		showAppDetail(rowIndex);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		showAppDetail(rowIndex);
	}

	private void showAppDetail(int rowIndex){
		// Reads the id column that refreshEntry stores in each row.
		String id = (String) this.getModel().getValue("id", rowIndex);
		MyAppUtils.showAppDetail(this.getView(), id);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch(key){
			case "reachmore":
				MyAppUtils.showAppList(this.getView(), "");
				break;
			default:
				break;
		}
	}

	private void refreshEntry(char type) {
		//先查找符合条件的元数据
		QFilter[] qFilters;
		// Limits results to the current ISV; when it equals KINGDEE, rows whose isv is a single
		// space also match, the same rule getCount applies in SQL.
		String isv = ISVService.getISVInfo().getId();
		QFilter isvFilter = new QFilter("isv", "=", isv);
		if(KINGDEE.equals(isv)){
			isvFilter = new QFilter("isv", "in", new String[]{KINGDEE, " "});
		}

		// Metadata must belong to the ISV, have a modify date, and lie outside one fixed cloud id
		// and one fixed application id; the application filters below repeat those exclusions and
		// add the type.
		qFilters = new QFilter[]{isvFilter, null, new QFilter("modifydate", "is not null", null)
				, new QFilter("bizappid.bizcloud", "!=", "2HGKCE94QELW")
				, new QFilter("bizappid", "!=", "2HGKTA7HH43C") };

		QFilter[] appQFilters = new QFilter[]{new QFilter("type", "=", type)
				, new QFilter("bizcloud", "!=", "2HGKCE94QELW")
				, new QFilter("id", "!=", "2HGKTA7HH43C")
				, isvFilter};

		List<String> appIds = new ArrayList<>(maxCout);

		IDataModel model = this.getModel();
		model.getDataEntity(true);
		DynamicObjectCollection rows = model.getEntryEntity(Key_EntryEntity);
		// Rows are cleared in place first, so a type with no matches leaves an empty grid.
		rows.clear();

		ORM orm = ORM.create();
		EntryType entryType = (EntryType) model.getDataEntityType().getAllEntities().get(Key_EntryEntity);
		String domainUrl = UrlService.getDomainContextUrl();
		// Form metadata is read newest-first, capped at 10000 rows, inner-joined to matching
		// applications and sorted again by modifydate desc, so an application ranks by its most
		// recently modified form.
		try(DataSet formMetaDataSet = orm.queryDataSet(EntityId_Form, EntityId_Form, "id,name,number,modeltype,bizappid"
				+ ", modifydate" ,
				qFilters, "modifydate desc", 0, 10000);
			DataSet bizAppDataSet = orm.queryDataSet(EntityId_App, EntityId_App, "id,name,number,image,type"
					, appQFilters, "");

			DataSet result = bizAppDataSet.join(formMetaDataSet, JoinType.INNER)
					.on("id", "bizappid")
					.select(new String[]{"id", "type"}, new String[]{"bizappid", "modifydate"})
					.finish().orderBy(new String[]{"modifydate desc"}))
		{
			// Keeps each bizappid the first time it appears, up to maxCout; joined rows A, B, A, C
			// yield [A, B, C]. The return only skips the current row, so the scan runs on after
			// the cap but adds nothing.
			result.forEach(rs ->{
				if(appIds.size() >= maxCout){
					return;
				}
				String appType = rs.getString("type");
				String bizAppId = rs.getString("bizappid");

				if(!StringUtils.isNotBlank(appType) || (!appType.equals(String.valueOf(type)))
						|| !StringUtils.isNotBlank(bizAppId)
						|| appIds.contains(bizAppId)){
					return;
				}

				appIds.add(bizAppId);
			});
		}

		//如果表单里面的不足10，就在元数据中再查一下
		if(appIds.size() < maxCout){
			// Applications with no form metadata are read here in no set order and appended after
			// the ranked ones until the cap is reached.
			try(DataSet bizAppDataSet = orm.queryDataSet(EntityId_App, EntityId_App, "id,name,number,image,type"
					, appQFilters, "")){

				bizAppDataSet.forEach(rs ->{
					if(appIds.size() >= maxCout){
						return;
					}
					String bizAppId = rs.getString("id");
					String appType = rs.getString("type");
					if(!StringUtils.isNotBlank(appType) || (!appType.equals(String.valueOf(type)))
							|| !StringUtils.isNotBlank(bizAppId)
							|| appIds.contains(bizAppId)){
						return;
					}
					appIds.add(bizAppId);
				});
			}
		}

		// 重新加载应用数据
		if(!appIds.isEmpty()){
			// The type filter is repeated. The map is keyed by id, so the loop walks appIds to
			// keep the ranked order.
			qFilters = new QFilter[]{new QFilter("type", "=", type),
					new QFilter("id", "in", appIds)};

			Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(EntityId_App
					, "id,name,number,image,bizcloud"
					, qFilters, null);

			if(apps != null){
				DynamicObject app;
				for (int i=0; i< appIds.size(); i++) {
					if(i >= maxCout){
						break;
					}
					app = apps.get(appIds.get(i));
					String image = app.getString("image");
					// A relative path gains a leading slash before the domain URL is prefixed, so
					// "img/a.png" becomes domainUrl + "/img/a.png"; a blank path is left
					// unchanged.
					if(StringUtils.isNotBlank(image) && !image.startsWith("/")){
						image = '/' + image;
					}

					String name = app.getString("name");
					String number = app.getString("number");
					DynamicObject bizcloud = app.getDynamicObject("bizcloud");
					// An application without a cloud shows an empty cloud name.
					String cloudName = bizcloud == null ? "" : bizcloud.getString("name");

					DynamicObject row = new DynamicObject(entryType);
					row.set("imageap", domainUrl + image);
					row.set("name", name);
					row.set("number", number);
					row.set("id", app.getString("id"));
					row.set("bizcloud", cloudName);

					rows.add(row);
				}
			}
		}

		// Pushes the rebuilt rows to the client; without this the grid keeps showing the old list.
		this.getView().updateView(Key_EntryEntity);
	}


	/**
	 * Counts applications of one type directly in t_meta_bizapp, using the same ISV rule as
	 * refreshEntry but without its cloud and application exclusions. It returns 0 when the query
	 * yields no row.
	 */
	private int getCount(char type){
		String isv = ISVService.getISVInfo().getId();
		String sql = "select count(1) from t_meta_bizapp where ftype = ? and fisv = ? ";
		Object[] params = new Object[]{String.valueOf(type), isv};
		if(KINGDEE.equals(isv)){
			sql = "select count(1) from t_meta_bizapp where ftype = ? and fisv in ('kingdee',' ')";
			params = new Object[]{String.valueOf(type)};
		}

		Integer count = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			}
		});
		return count;
	}
}
