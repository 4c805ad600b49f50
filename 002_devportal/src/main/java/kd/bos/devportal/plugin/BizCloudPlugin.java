/*
 * Drives the edit form for a business-cloud record stored in entity bos_devportal_bizcloud,
 * branching throughout on the status in the form show parameter. On add, it prefills the next
 * sequence number and hides the app field. On edit, it limits the app picker to this cloud and
 * locks the form when DevportalUtil.checkIsvPermission rejects the record's isv. The image control
 * opens a picture selector, and its close callback writes the chosen URL to both the control and
 * the model. Saving is validated in beforeClick; after a successful save, the portal app cache is
 * cleared and a success payload goes back to the parent form.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务云编辑插件
 */
public class BizCloudPlugin extends AbstractBasePlugIn implements ClickListener {
	/**
	 * Resource project id passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	/**
	 * Key of the image control; it doubles as the close-callback action id, so click, selectImage
	 * and closedCallBack all match on this one value.
	 */
	private static final String IMAGEAP = "imageap";

	private static final String BTNSAVE = "btnsave";

	private static final String SEQUENCE = "sequence";

	private static final String IMAGE = "image";

	/**
	 * Entity queried by getMaxSeq for the highest sequence and by checkNumberDup for number
	 * uniqueness.
	 */
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

	private static final String KEY_NUMBER = "number";

	/**
	 * 注册监听器
	 */
	public void registerListener(EventObject e) {
		// beforeClick only sees the save button because btnsave is registered here.
		addClickListeners(IMAGEAP, BTNSAVE);
		// initAppF7 reads the form status once, at registration, and attaches its listeners only
		// when the form opens in edit status.
		initAppF7();
	}

	/**
	 * 编辑时给应用字段下拉框做特殊处理如下：
	 * 1) 增加基础资料下拉框的过滤条件。 <br/>
	 * 2) 点击应用查看按钮，弹出应用布局界面。
	 */
	private void initAppF7() {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
			String cloudId = (String) baseShowParameter.getPkId();
			// 业务云ID作为应用过滤条件
			final List<String> list = new ArrayList<>();
			// The single-element list is built once and captured by the lambda, so every picker
			// opening passes the same cloud-id filter.
			list.add(cloudId);
			BasedataEdit appF7 = (BasedataEdit) this.getControl("baseapp");
			appF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				showParameter.setCustomParam("bizcloudids", list);
				showParameter.setCustomParam("runtime", Boolean.FALSE);
			});
			appF7.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
				String bizAppId = (String) beforeF7ViewDetailEvent.getPkId();
				// Cancelling stops the default detail view, so only the app layout form opens,
				// modal and read-only.
				beforeF7ViewDetailEvent.setCancel(true);
				BaseShowParameter parameter = new BaseShowParameter();
				parameter.setFormId("bos_devportal_app_layout");
				parameter.setPkId(bizAppId);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(parameter);
			});
		}
	}

	/**
	 * 新增时设置默认顺序号为最大顺序号加一
	 */
	public void afterCreateNewData(EventObject e) {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		if (OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
			// 新增时隐藏应用字段
			this.getView().setVisible(Boolean.FALSE, "baseapp");

			// getMaxSeq returns 0 when no row exists, so the first cloud gets sequence 1; if the
			// highest stored sequence is 7, the new one gets 8.
			int seq = getMaxSeq() + 1;
			model.setValue(SEQUENCE, seq);
		}
	}

	/**
	 * 修改时不能修改由其他开发商编辑的业务云<br/>
	 * 设置图标
	 */
	public void afterBindData(EventObject e) {
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
			String isv = (String) this.getModel().getValue("isv");
			// 不属于当前开发商不能修改
			if (!DevportalUtil.checkIsvPermission(isv)) {
				// Hiding save and disabling flexpanelap4 is only the visual lock; beforeClick
				// repeats the same permission check before saving.
				this.getView().setVisible(false, BTNSAVE);
				this.getView().setEnable(Boolean.FALSE, "flexpanelap4");
			}
			// Restores the stored image URL to the control; a blank value leaves the control's
			// default picture.
			String image = (String) model.getValue(IMAGE);
			if (StringUtils.isNotBlank(image)) {
				IImage imageap = this.getControl("imageap");
				imageap.setUrl(image);
			}
		} else if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
			// In view status the image is disabled, so clicking it cannot open the selector.
			getView().setEnable(false, IMAGEAP);
		}

		// 版本号去掉
		getView().setVisible(false, "version");
	}

	/**
	 * 处理按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 获取事件控件
		Control c = (Control) evt.getSource();
		// 获取控件标识的小写
		String key = c.getKey().toLowerCase();
		switch (key) {
		case IMAGEAP:
			selectImage(key);
			break;
		default:
		}
	}

	/**
	 * 根据开发商前缀自动补全编码
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		// In edit status, if the permission check fails for the record's isv, a typed number is
		// left unchanged.
		if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			boolean check = DevportalUtil.checkIsvPermission((String) this.getModel().getValue("isv"));
			if (!check) {
				return;
			}
		}

		String propertyName = e.getProperty().getName();
		if (KEY_NUMBER.equals(propertyName)) {
			// 字段number文本框改变，拼接开发商前缀的自定义编码
			String number = (String) e.getChangeSet()[0].getNewValue();
			// The number is rewritten with the current ISV's id from ISVService, not with the
			// record's isv field.
			String isv = ISVService.getISVInfo().getId();
			number = DevportalUtil.autoIsvNumber(number, isv);
			// 开始初始化模型
			this.getModel().beginInit();
			// 设置number字段为自定义ISV编码
			this.getModel().setValue(KEY_NUMBER, number);
			// 结束初始化模型
			this.getModel().endInit();
		}
	}

	/**
	 * 按钮保存之前
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control c = (Control) evt.getSource();
		// 保存按钮
		if (BTNSAVE.equalsIgnoreCase(c.getKey())) {
			BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();

			// In edit status this isv is both the permission subject and the value later passed to
			// autoIsvNumber.
			String isv = (String) this.getModel().getValue("isv");
			// 不属于当前开发商不能修改
			if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
				if (!DevportalUtil.checkIsvPermission(isv)) {
					String msg = ResManager.loadKDString("非本开发商创建不可修改", "BizCloudPlugin_0", BOS_DEVPORTAL_PLUGIN);
					this.getView().showTipNotification(msg);
					evt.setCancel(true);
					return;
				}
			}

			// Each row pairs a field key with the localized label used to build the error message.
			String[][] fields = {
					{ SEQUENCE, ResManager.loadKDString("序号", "BizCloudPlugin_1", BOS_DEVPORTAL_PLUGIN) },
					{ KEY_NUMBER, ResManager.loadKDString("编码", "BizCloudPlugin_2", BOS_DEVPORTAL_PLUGIN) },
					{ "name", ResManager.loadKDString("名称", "BizCloudPlugin_3", BOS_DEVPORTAL_PLUGIN) },
					{ "version", ResManager.loadKDString("版本", "BizCloudPlugin_4", BOS_DEVPORTAL_PLUGIN) },
					{ "type", ResManager.loadKDString("类型", "BizCloudPlugin_5", BOS_DEVPORTAL_PLUGIN) } };
			StringBuilder errorBuilder = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				// The name field holds a map keyed by locale string, and only the current request
				// language is required; for example, with language zh_CN an entry for zh_CN that
				// is missing or only whitespace counts as empty.
				if ("name".equals(fields[i][0])) {
					// 业务云名称多语言
					String localeId = RequestContext.get().getLang().toString();
					boolean isEmpty = true;
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) this.getModel().getValue(fields[i][0]);
					if (map.get(localeId) != null && !map.get(localeId).trim().isEmpty()) {
						isEmpty = false;
					}
					if (isEmpty) {
						errorBuilder.append(fields[i][1]);
						errorBuilder.append(ResManager.loadKDString("不能为空。", "BizCloudPlugin_6", BOS_DEVPORTAL_PLUGIN));
					}
				} else {
					if (StringUtils.isBlank(this.getModel().getValue(fields[i][0]))) {
						errorBuilder.append(fields[i][1]);
						errorBuilder.append(ResManager.loadKDString("不能为空。", "BizCloudPlugin_6", BOS_DEVPORTAL_PLUGIN));
					}
				}
			}
			// Messages are concatenated so every missing field is reported in one tip, e.g. the
			// sequence label, "不能为空。", then the number label, "不能为空。".
			String errorMsg = errorBuilder.toString();
			if (StringUtils.isNotBlank(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
				evt.setCancel(true);
				return;
			}
			// 获取number字段值
			String number = (String) this.getModel().getValue(KEY_NUMBER);
			// 自动补全number字段
			number = DevportalUtil.autoIsvNumber(number, isv);
			// The number is rewritten before checkNumberDup, so the format, length and uniqueness
			// checks apply to the rewritten value.
			this.getModel().setValue(KEY_NUMBER, number);
			// 判断编码是否重复
			checkNumberDup(evt);

			// 设置开发商
			this.getModel().setValue("isv", ISVService.getISVInfo().getId());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only a successful save operation triggers the cache clear, the return to the parent and
		// the close.
		if ("save".equals(afterDoOperationEventArgs.getObjectId())
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Clears the portal app metadata cache so the saved cloud is read fresh afterwards.
			MetadataDao.cleanAllPortalAppCache();
			JSONObject object = new JSONObject();
			object.put("msg", "success");
			// The parent receives {"msg":"success"} through its close callback before this form
			// closes.
			this.getView().returnDataToParent(object);
			this.getView().close();
		}
	}

	/**
	 * 打开图片选择界面，选择图片
	 */
	private void selectImage(String actionId) {
		// 初始化对话框参数
		FormShowParameter parameter = new FormShowParameter();
		// 设置打开页面样式 (模态)
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置目标单据标识 (图片选择单据)
		parameter.setFormId("ide_pictureselector");

		// Tags the callback with the action id so closedCallBack can tell the picture selector's
		// close from others.
		CloseCallBack ccb = new CloseCallBack(this, actionId);

		parameter.setCloseCallBack(ccb);

		// 显示 图片选择单据
		this.getView().showForm(parameter);
	}

	/**
	 * 图片控件显示
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (IMAGEAP.equals(e.getActionId())) {
			// 获取图片选择单据回传值
			Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
			// 图片选择单据回传值
			if (ret != null) {
				IImage imageAp = this.getControl(IMAGEAP);
				String imageUrl = (String) ret.get("value");
				if (StringUtils.isNotBlank(imageUrl)) {
					imageAp.setUrl(imageUrl);
					this.getModel().setValue(IMAGE, imageUrl);
				} else {
					// A blank URL resets the control to a fixed default picture and stores an
					// empty string in the image field.
					imageAp.setUrl("images/pc/cardbackground/cloud_ pingtai.png");
					this.getModel().setValue(IMAGE, "");
				}
			}
		}
	}

	/**
	 * 获取业务云最大顺序号
	 */
	private int getMaxSeq() {
		String selectFields = "id," + SEQUENCE;
		// Loads rows ordered by sequence descending with a limit of 1, so only the
		// highest-sequence row is fetched.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZCLOUD, selectFields, null,
				SEQUENCE + " desc", 1);
		int maxIndex = 0;
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			maxIndex = dynamicObjects[0].getInt(SEQUENCE);
		}
		return maxIndex;
	}

	/**
	 * 校验编码格式，并判断编码是否重复
	 */
	private void checkNumberDup(BeforeClickEvent evt) {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();

		String number = (String) this.getModel().getValue(KEY_NUMBER);
		// Pattern.matches requires the whole number to consist of ASCII letters, digits or
		// underscores; the + also rejects an empty string.
		String regex = "[a-z0-9A-Z_]+";
		boolean flag = Pattern.matches(regex, number);
		// Each check shows only its own message and returns, so the user sees one format problem
		// per save attempt.
		if (!flag) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizCloudPlugin_8", BOS_DEVPORTAL_PLUGIN), 5000);
			evt.setCancel(true);
			return;
		}

		// For example, "_abc" and "abc_" are rejected, while "a_bc" passes.
		if (number.startsWith("_") || number.endsWith("_")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizCloudPlugin_9", BOS_DEVPORTAL_PLUGIN), 5000);
			evt.setCancel(true);
			return;
		}
		// The length limit of 20 counts whatever autoIsvNumber added to the number.
		if (number.length() > 20) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码长度不能大于20。", "BizCloudPlugin_10", BOS_DEVPORTAL_PLUGIN), 5000);
			evt.setCancel(true);
			return;
		}
		// 新建的需要判断业务云是否已经存在
		if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
			// On add, any existing cloud with the same number is a duplicate.
			QFilter q = new QFilter(KEY_NUMBER, "=", number);
			QFilter[] filters = { q };
			boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
			if (exists) {
				this.getView().showTipNotification(
						ResManager.loadKDString("业务云的编码已存在。", "BizCloudPlugin_11", BOS_DEVPORTAL_PLUGIN));
				evt.setCancel(true);
				return;
			}
		}
		// 编辑的需要判断其他业务云是否已使用该编码
		else if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			String id = parameter.getPkId().toString();
			QFilter q1 = new QFilter(KEY_NUMBER, "=", number);
			// On edit, the record's own id is excluded so it can keep its current number.
			QFilter q2 = new QFilter("id", "!=", id);
			QFilter[] filters = { q1, q2 };
			boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, filters);
			if (exists) {
				this.getView().showTipNotification(
						ResManager.loadKDString("业务云的编码已存在。", "BizCloudPlugin_11", BOS_DEVPORTAL_PLUGIN));
				evt.setCancel(true);
				return;
			}
		}
	}
}
