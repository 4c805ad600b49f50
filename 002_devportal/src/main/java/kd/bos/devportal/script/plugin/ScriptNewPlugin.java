/*
 * Drives the dialog that creates a new script plugin record or saves an existing script under a
 * new number. afterCreateNewData fills defaults from the opener's custom parameters (scene, type,
 * nodetype and ids). propertyChanged keeps the insert-method list, its parameter counts and the
 * description in step with the chosen script type, and click routes either to the method picker or
 * to saving. The method names sit in the model field insertfun, while their parallel parameter
 * counts and the function group id sit in the page cache; saving reads these to build the class
 * name and, for a new script, the generated skeleton. A successful save validates the input,
 * writes an ide_pluginscript record, hands data back to the parent view and closes the dialog.
 */
package kd.bos.devportal.script.plugin;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.script.plugin.util.ScriptUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.utils.KDEncodeUtil;

/**
 * 新增插件页面的插件。
 */
public class ScriptNewPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Records type-parsing and class-loading failures while the script skeleton is built.
	 */
	private static final Log logger = LogFactory.getLog(ScriptNewPlugin.class);
	
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	/**
	 * Key of the comma-separated insert-method list: a model field, a page cache entry and the
	 * custom parameter passed to the method picker.
	 */
	private static final String KEY_INSERTFUN = "insertfun";
	
	/**
	 * Holds only the group name; the matching id is kept separately in the page cache under
	 * bizunitid.
	 */
	private static final String KEY_BIZUNIT = "bizunit";
	
	private static final String KEY_BIZAPPID = "bizappid";
	
	/**
	 * Page cache key for the chosen function group's id, which saveScript reads to build the class
	 * name and fill the saved record.
	 */
	private static final String KEY_BIZUNITID = "bizunitid";
	
	private static final String KEY_BIZAPP = "bizapp";
	
	//插入方法默认值
	private static final String INSERT_FUN = "afterBindData,afterCreateNewData,click,closedCallBack,confirmCallBack,itemClick,registerListener";
	//插入方法参数默认个数
	private static final String PARAM_COUNTS = "1,1,1,1,1,1,1";
	//插入方法参数个数的缓存标识
	private static final String KEY_PARAMCOUNTS = "paramcounts";
	
	/**
	 * Model field refreshed by updateDescription whenever the script type changes; saveScript
	 * stores plugindescription instead.
	 */
	private static final String DESCRIPTION = "description";
	/**
	 * Type radio buttons that afterCreateNewData enables or disables according to node type, model
	 * type and scene.
	 */
	private static final String RADIOFIELD3 = "radiofield3";
	private static final String RADIOFIELD4 ="radiofield4";
	private static final String RADIOFIELD5 = "radiofield5";
	private static final String RADIOFIELD6 = "radiofield6";
	private static final String RADIOFIELD7 = "radiofield7";
	private static final String RADIOFIELD8 = "radiofield8";
	private static final String RADIOFIELD9 = "radiofield9";
	//打印模板类型单选按钮
	private static final String RADIOFIELD10 = "radiofield10";
	//脚本类型标识
	private static final String SCRIPTTYPE = "scripttype";
	//打印插件插入方法默认值
	private static final String CUSTOMPRINTDATAENTITIES = "customPrintDataEntities";
	//脚本编号标识
	private static final String SCRIPTNUMBER = "scriptnumber";
	//插件脚本实体标识
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	
	/**
	 * Columns of ide_pluginscript used both when saving and in the uniqueness queries of
	 * checkValidation and checkNumber.
	 */
	private static final String TXT_SCRIPTNAME = "txt_scriptname";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	
	//日期格式
	private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Key under which the generated or passed-in script text is returned to the parent view.
	 */
	private static final String CONTENT = "content";

	/**
   * 注册监听操作
   * @param e
   */
  @Override
  public void registerListener(EventObject e) {
  	super.initialize();
  	// Without these registrations click() would not be reached for the insert-method button or the
  	// save button.
  	addClickListeners(new String[]{KEY_BIZUNIT,KEY_INSERTFUN,"save"});
  }
  
  /**
   * Runs once for the new form; each branch compares a custom parameter against a constant with
   * equals on the constant, so an absent scene, type or nodetype simply skips that branch.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
      FormShowParameter parameter = this.getView().getFormShowParameter();
	  // 从打开该插件表单的java代码中处取得scene标识
	  String scene = (String)parameter.getCustomParam("scene");
	  // 从打开该插件表单的java代码中处取得type标识
	  String type = (String)parameter.getCustomParam("type");
	  //处理参数
	  String bizAppId = (String)parameter.getCustomParam(KEY_BIZAPPID);
	  String nodeType = (String)parameter.getCustomParam("nodetype");
	  //从功能分组节点新增时设置初始默认值
	  if("unit".equals(type)) {
		  // From a function-group node the group is fixed: its name goes into the visible field
		  // and its id into the page cache, and the seven form-plugin methods with one parameter
		  // each are preloaded.
		  String bizUnitId = (String)parameter.getCustomParam(KEY_BIZUNITID);
		  this.getModel().setValue(KEY_BIZAPP,bizAppId);
		  String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
		  this.getModel().setValue(KEY_BIZUNIT, bizUnitName);
		  this.getPageCache().put(KEY_BIZUNITID, bizUnitId);
		  this.getModel().setValue(KEY_INSERTFUN, INSERT_FUN);
		  this.getPageCache().put(KEY_INSERTFUN, INSERT_FUN);
		  this.getPageCache().put(KEY_PARAMCOUNTS, PARAM_COUNTS);
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("动态表单是页面最高超类，表单插件包含了基本的页面交互处理逻辑插入，其他的插件如单据插件、列表插件、移动端单据插件等都是表单插件的子类，一般情况下请使用单据插件等子类，如果不是单据等页面，可以使用表单插件", "ScriptNewPlugin_0", "bos-devportal-plugin",new Object[0]));
	  } else if("app".equals(type)) {
		  // From an application node only the application is preset; the group and the method list
		  // are left to the user.
		  this.getModel().setValue(KEY_BIZAPP,bizAppId);
	  }
	  
	  //节点为页面时处理
	  if("page".equals(nodeType)) {
		  //处理参数
		  String nodeId = (String)parameter.getCustomParam("nodeid");
		  
		  //将部分单选按钮设置不可用
		  this.getView().setEnable(false, RADIOFIELD4,RADIOFIELD5,RADIOFIELD6,RADIOFIELD7,
				  RADIOFIELD8,RADIOFIELD9,RADIOFIELD10);
		  //根据页面的模型类型控制单选按钮
		  DynamicObject formObj = BusinessDataServiceHelper.loadSingleFromCache(nodeId, "bos_formmeta", "modeltype, basedatafield_id");
		  String modelType = formObj.getString("modeltype");
		  String entityId = formObj.getString("basedatafield_id");
		  // For a base or bill form model, radiofield3 stays usable only when the page is its own
		  // base entity, that is when nodeid equals basedatafield_id.
		  if(("BaseFormModel".equals(modelType) || "BillFormModel".equals(modelType)) && !nodeId.equals(entityId)) {
			  this.getView().setEnable(false, RADIOFIELD3);
		  }
		  
		  // A print model page forces the print script type and leaves radiofield10 as the only
		  // enabled type radio, with customPrintDataEntities as the lone method taking one
		  // parameter.
		  if("PrintModel".equals(modelType)) {
			  this.getModel().setValue(SCRIPTTYPE,12);
			  this.getView().setEnable(true, RADIOFIELD10);
			  this.getView().setEnable(false, "radiofield","radiofield1",
						"radiofield2",RADIOFIELD3,RADIOFIELD4,RADIOFIELD5,
						RADIOFIELD6,RADIOFIELD7,RADIOFIELD8,RADIOFIELD9);
			  this.getModel().setValue(KEY_INSERTFUN, CUSTOMPRINTDATAENTITIES);
			  this.getPageCache().put(KEY_INSERTFUN, CUSTOMPRINTDATAENTITIES);
			  this.getPageCache().put(KEY_PARAMCOUNTS, "1");
			  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("负责对打印过程中的数据和控件进行处理，如对默认读取的数据进行二次加工、提供全新的数据、直接设置输出结果和对模板元素按条件进行隐藏等。", "ScriptNewPlugin_1", "bos-devportal-plugin",new Object[0]));
		  	} else {
		  		// Any other page gets the seven default form-plugin methods, each with one
		  		// parameter.
		  		this.getModel().setValue(KEY_INSERTFUN, INSERT_FUN);
		  		this.getPageCache().put(KEY_INSERTFUN, INSERT_FUN);
		  		this.getPageCache().put(KEY_PARAMCOUNTS, PARAM_COUNTS);
		  		this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("动态表单是页面最高超类，表单插件包含了基本的页面交互处理逻辑插入，其他的插件如单据插件、列表插件、移动端单据插件等都是表单插件的子类，一般情况下请使用单据插件等子类，如果不是单据等页面，可以使用表单插件", "ScriptNewPlugin_0", "bos-devportal-plugin",new Object[0]));
		  	}
		  
		  // On a page node the function group can't be changed.
		  this.getView().setEnable(false, KEY_BIZUNIT);
	  		}
	  
	  // When the application does not belong to the current developer the save button is hidden;
	  // saveScript repeats this check against the application selected at save time.
	  if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
		  this.getView().setVisible(false, "save");
	  }
	  
      // Save-as copies an existing script: the type is taken over and locked, the method picker is
      // hidden because the content comes from the opener instead of being generated, and the
      // number gets a free numeric suffix.
      if ("scriptsaveas".equals(scene)) {
    	  this.getView().setVisible(false, KEY_INSERTFUN);
    	  //脚本另存时，不能再对脚本类型进行设置和更改
    	  String scriptType = (String)parameter.getCustomParam(SCRIPTTYPE);
    	  this.getModel().setValue(SCRIPTTYPE, scriptType);
    	  this.getView().setEnable(false, "radiofield","radiofield1",
					"radiofield2",RADIOFIELD3,RADIOFIELD4,RADIOFIELD5,
					RADIOFIELD6,RADIOFIELD7,RADIOFIELD8,RADIOFIELD9,
					RADIOFIELD10);
    	  String scriptNumber = (String)parameter.getCustomParam("scriptnumber");
    	  // Example: a passed number demo yields demo1, or demo2 if demo1 already exists.
    	  scriptNumber = autoScriptNumber(scriptNumber);
    	  this.getModel().setValue(SCRIPTNUMBER, scriptNumber);
    	  // Refreshes the description so that it matches the copied type.
    	  updateDescription();
      	}
  	}
  
  /**
   * 值变化事件，包含更改插入方法默认值和描述
   * @param e
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
	  // Three fields react here: scripttype resets methods, counts and description; bizapp clears
	  // the group; scriptnumber is forced to lower case.
	  String propertyName = e.getProperty().getName();
	  if (SCRIPTTYPE.equals(propertyName)) {
		  ChangeData changeData = e.getChangeSet()[0];
	      String newValue = changeData.getNewValue().toString();
	      // The new value is compared as a string against each ScriptType value; form, bill, list
	      // and mobile bill types share the seven default methods.
	      if (ScriptType.FormPlugin.getValue().equals(newValue) || ScriptType.BillPlugin.getValue().equals(newValue)
	    		  || ScriptType.ListPlugin.getValue().equals(newValue) || ScriptType.MobBillPlugin.getValue().equals(newValue)) {
	    	  this.getModel().setValue(KEY_INSERTFUN, INSERT_FUN);
			  this.getPageCache().put(KEY_INSERTFUN, INSERT_FUN);
			  this.getPageCache().put(KEY_PARAMCOUNTS, PARAM_COUNTS);
	    	 } else if(ScriptType.OperationPlugin.getValue().equals(newValue)) {
	    	  // Each branch writes the model field and both cache entries together, so the method
	    	  // names and counts stay parallel, e.g. two names paired with "1,1".
	    	  this.getModel().setValue(KEY_INSERTFUN, "afterExecuteOperationTransaction,onAddValidators");
			  this.getPageCache().put(KEY_INSERTFUN, "afterExecuteOperationTransaction,onAddValidators");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "1,1");
	    	 } else if(ScriptType.TestCasePlugin.getValue().equals(newValue)) {
	    	  // initData is generated without parameters because its count is 0.
	    	  this.getModel().setValue(KEY_INSERTFUN, "initData");
			  this.getPageCache().put(KEY_INSERTFUN, "initData");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "0");
	    	 } else if(ScriptType.WorkflowPlugin.getValue().equals(newValue)) {
	    	  this.getModel().setValue(KEY_INSERTFUN, "calcUserIds,formatFlowRecord,hasTrueCondition");
			  this.getPageCache().put(KEY_INSERTFUN, "calcUserIds,formatFlowRecord,hasTrueCondition");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "1,1,1");
	    	 } else if(ScriptType.BillWebApiPlugin.getValue().equals(newValue)) {
	    	  this.getModel().setValue(KEY_INSERTFUN, "doAICommand,doCustomService");
			  this.getPageCache().put(KEY_INSERTFUN, "doAICommand,doCustomService");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "1,1");
	    	 
	    	 } else if(ScriptType.PrintServicePlugin.getValue().equals(newValue)) {
	    	  this.getModel().setValue(KEY_INSERTFUN, "customPrintDataEntities");
			  this.getPageCache().put(KEY_INSERTFUN, "customPrintDataEntities");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "1");
	    	 } else {
	      	  // Types without preset methods get empty values; initFunctionContent then emits only
	      	  // a newline between the braces.
	      	  this.getModel().setValue(KEY_INSERTFUN, "");
			  this.getPageCache().put(KEY_INSERTFUN, "");
			  this.getPageCache().put(KEY_PARAMCOUNTS, "");
	    	 }
			updateDescription();
	  	} else if(KEY_BIZAPP.equals(propertyName)) {
		  // Changing the application clears the group name and its cached id, so a save cannot
		  // pair the new application with a group chosen under the old one.
		  this.getModel().setValue(KEY_BIZUNIT," ");
		  this.getPageCache().remove(KEY_BIZUNITID);
	  	} else if(SCRIPTNUMBER.equals(propertyName)) {
		  // Lower-cases the typed number; saveScript and checkValidation also lower-case it before
		  // storing or querying.
		  String scriptNumber = this.getModel().getValue(SCRIPTNUMBER).toString().toLowerCase();
		  this.getModel().setValue(SCRIPTNUMBER,scriptNumber);
	  	} 
  		}
  
  /**
   * 更改描述值，根据插件类型来变更
   */
  private void updateDescription() {
	  // Maps each ScriptType value to its localized description; a type matching no branch leaves
	  // the current description unchanged.
	  String value = this.getModel().getValue(SCRIPTTYPE).toString();
	  if (ScriptType.FormPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("动态表单是页面最高超类，表单插件包含了基本的页面交互处理逻辑插入，其他的插件如单据插件、列表插件、移动端单据插件等都是表单插件的子类，一般情况下请使用单据插件等子类，如果不是单据等页面，可以使用表单插件", "ScriptNewPlugin_0", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.BillPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("负责处理单据界面交互逻辑的插件，如单据加载逻辑、根据某些字段值变化来控制其他字段值的复杂逻辑等，只能在PC端单据表单或布局等页面注册使用", "ScriptNewPlugin_2", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.ListPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("负责处理列表界面交互逻辑的插件，如过滤条件设置处理逻辑、列表数据加载显示处理逻辑等，只能在PC端列表类型页面注册使用", "ScriptNewPlugin_3", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.OperationPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("负责操作执行时业务处理插件，如操作前的复杂校验、操作后的记账逻辑等，只能在操作设置处注册使用", "ScriptNewPlugin_4", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.TestCasePlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("在单元测试用例中注册使用的插件，实现复杂的测试功能", "ScriptNewPlugin_5", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.WorkflowPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("在工作流流程设计时注册使用的插件，可实现复杂的参与人计算、流入流出某节点时进行复杂业务处理等", "ScriptNewPlugin_6", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.BillWebApiPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("应用于Open API服务实现的插件，只能在开放平台的AI服务、自定义API服务中注册使用", "ScriptNewPlugin_7", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.MobBillPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("移动端单据页面交互处理逻辑插件，类似于PC端的单据插件，只能注册在移动端单据页面或布局来使用", "ScriptNewPlugin_8", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.BillRevertPlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("单据转换时业务处理插件，可控制单据下推过程、转换后目标单据相关业务处理等，只能在业务流单据转换规则设置中注册使用", "ScriptNewPlugin_9", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.BillRewritePlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("下游单据反写上游单据时业务处理插件，只能在设计器单据关联配置属性设置中注册使用", "ScriptNewPlugin_10", "bos-devportal-plugin",new Object[0]));
	  } else if (ScriptType.PrintServicePlugin.getValue().equals(value)) {
		  this.getModel().setValue(DESCRIPTION, ResManager.loadKDString("负责对打印过程中的数据和控件进行处理，如对默认读取的数据进行二次加工、提供全新的数据、直接设置输出结果和对模板元素按条件进行隐藏等。", "ScriptNewPlugin_1", "bos-devportal-plugin",new Object[0]));
	  }
  		}

  /**
   * 单击监听
   * @param e
   */
  @Override
  public void click(EventObject e) {
  	// Dispatches on the control key: only the insert-method button and save act, and any other key
  	// falls through to the default branch.
  	Control control = (Control) e.getSource();
		String controlKey = control.getKey();
		switch(controlKey) {
			case KEY_INSERTFUN: 
				insertFunction();
				break;
			case "save": 
				saveScript();
				break;
			default:
				break;
		}
  }
  
  /**
   * 打开插入方法选择窗口
   */
private void insertFunction() {
	    // 获取脚本类型
	    if (this.getModel().getValue(SCRIPTTYPE) == null) {
	    	// Without a type there is no plugin class to list methods from, so the picker is not
	    	// opened.
	    	this.getView().showTipNotification(ResManager.loadKDString("请先选择插件类型。", "ScriptNewPlugin_11", "bos-devportal-plugin",new Object[0]));
	    	return;
	    	}	  
	    
	    // The type value is an index; ScriptUtil turns it into the full name of the plugin class
	    // whose methods the picker lists.
	    String scriptType = this.getModel().getValue(SCRIPTTYPE).toString();
	    
	    // 获取脚本类型对应的插件类
	    String pluginClassFullName = ScriptUtil.getClassFullNameByIndex(Integer.parseInt(scriptType));
	    
	    // The picker receives the current method list and the class name; its result comes back in
	    // closedCallBack under the action id insertfuncloseaction.
	    FormShowParameter parameter = new FormShowParameter();
	    // 目标表单标识
	    parameter.setFormId("bos_devp_insertmethod");
	    // 以模态对话框显示
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    // 自定义参数（交互参数），以“键，值”的形式来存取。
	    parameter.setCustomParam(KEY_INSERTFUN, this.getModel().getValue(KEY_INSERTFUN));

	    //参数classfullname为插件类的全名
	    parameter.setCustomParam("classfullname", pluginClassFullName);
	    // 弹出对话框后的回调
	    parameter.setCloseCallBack(new CloseCallBack(this, "insertfuncloseaction"));
	    // 对目标表单进行打开动作
	    this.getView().showForm(parameter);
  }
  
  /**
   * 保存脚本实现代码，分2种场景：新建脚本、脚本另存
   */
private void saveScript() {
	  	// The application is checked first because its id is needed for the ownership check that
	  	// precedes validation.
	  	DynamicObject bizApp = (DynamicObject)this.getModel().getValue(KEY_BIZAPP);    	
	  	if (bizApp == null) {
	  		this.getView().showTipNotification(ResManager.loadKDString("业务应用不能为空。", "ScriptNewPlugin_17", "bos-devportal-plugin",new Object[0]));
	  		return;
	  	}
	  	// Index 0 of the application object is read as its id, here and again when bizappid is
	  	// stored.
	  	String bizAppId = bizApp.getString(0);
	    // 检查资源是否属于当前开发商
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {//脚本所属开发商非当前开发商
          this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
          return;
        }
	    
        // checkValidation shows its own tip, so a false result just ends the save.
        boolean checkResult = checkValidation();
	    if(!checkResult) {
	    	return;
	    	}
	    String scriptName = this.getModel().getValue("scriptname").toString();
	    String scriptNumber = this.getModel().getValue(SCRIPTNUMBER).toString().toLowerCase();
	    // The description is lower-cased like the number before it is stored.
	    String pluginDescription = this.getModel().getValue("plugindescription").toString().toLowerCase();
	    // Null when nothing is cached under bizunitid; the value is still passed to the class name
	    // lookup and stored.
	    String bizUnitId = this.getPageCache().get(KEY_BIZUNITID);
	    //插件类名
	    String className = DevportalUtil.getClassNameByBizUnitId(bizAppId,bizUnitId,scriptNumber);

	    String scriptType = this.getModel().getValue(SCRIPTTYPE).toString();
	    
	    // 获取目标表单的页面参数集合
	    FormShowParameter parameter = this.getView().getFormShowParameter();
	    // 从目标表单的页面参数对象中，根据键去值
	    String scene = (String) parameter.getCustomParam("scene");
	    // newscript generates content from the chosen type and methods, while scriptsaveas stores
	    // the content passed in by the opener; any other scene saves nothing.
	    if("newscript".equals(scene)) {
	    	String content = initScriptContent();
	    	DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
	    	// The short uuid is both the record id and part of the returned data, so the parent
	    	// view learns which record was created.
	    	String id = Uuid8.generateShortUuid();
	    	dynamicObject.set("id", id);
	    	dynamicObject.set("enginetype", "0");
	    	dynamicObject.set(TXT_SCRIPTNAME, scriptName);
	    	dynamicObject.set(TXT_SCRIPTNUMBER, scriptNumber);
	    	dynamicObject.set("description", pluginDescription);
	    	dynamicObject.set("classname", className);
	    	dynamicObject.set("cbox_script_type", scriptType);
	    	dynamicObject.set(KEY_BIZUNITID, bizUnitId);
	    	dynamicObject.set(KEY_BIZAPPID, bizApp.get(0));
	    	dynamicObject.set("txt_scriptcontext_tag", content);
	    	dynamicObject.set("txt_scriptcontext", " ");
	    	dynamicObject.set("creater",Long.valueOf(RequestContext.get().getUserId()));
	    	// Formatting to seconds and parsing back gives a Timestamp with zero fractional
	    	// seconds, e.g. 12:30:45.678 becomes 12:30:45.0.
	    	dynamicObject.set("createdate",Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
	    	dynamicObject.set("modifier",Long.valueOf(RequestContext.get().getUserId()));
	    	dynamicObject.set("modifydate",Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
	    	
	    	// When the isv property is blank, the current ISV's id is filled in before saving.
	    	String isv = dynamicObject.getString("isv");
		    if (StringUtils.isBlank(isv)) {
		      isv = ISVService.getISVInfo().getId();
		      dynamicObject.set("isv", isv);
		    }
	    	SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	    	// An operation log entry labelled as a plain save is written after the record is
	    	// stored.
	    	AppUtils.addLog(IDE_PLUGINSCRIPT,ResManager.loadKDString("保存","ScriptNewPlugin_12", "bos-devportal-plugin",new Object[0]),ResManager.loadKDString("保存脚本","ScriptNewPlugin_13", "bos-devportal-plugin",new Object[0]));
	    	//保存脚本后需要通知编辑页面更新脚本内容和脚本编码
	    	Map<String, Object> returnData = new HashMap<String, Object>();
	    	// The parent receives the plain content, number, id, application id, group id and
	    	// type.
	    	returnData.put(CONTENT, content);
	    	returnData.put(SCRIPTNUMBER, scriptNumber);
	    	returnData.put("id", id);
	    	returnData.put("bizAppId", bizAppId);
	    	returnData.put(KEY_BIZUNITID, bizUnitId);
	    	returnData.put(SCRIPTTYPE, scriptType);
	    	// The data is handed to the parent before the dialog closes.
	    	this.getView().returnDataToParent(returnData);
	    	this.getView().close();
	    } else if ("scriptsaveas".equals(scene)) {
	    	//处理参数
	      String content = ((String)parameter.getCustomParam(CONTENT));
	      //保存脚本另存
	      DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
	      String id = Uuid8.generateShortUuid();
	      dynamicObject.set("id", id);
	      dynamicObject.set("enginetype", "0");
	      dynamicObject.set(TXT_SCRIPTNAME, scriptName);
	      dynamicObject.set(TXT_SCRIPTNUMBER, scriptNumber);
	      dynamicObject.set("classname", className);
	      dynamicObject.set("cbox_script_type", scriptType);
	      dynamicObject.set(KEY_BIZUNITID, bizUnitId);
	      dynamicObject.set(KEY_BIZAPPID, bizApp.get(0));
	      dynamicObject.set("txt_scriptcontext_tag", content);
	      dynamicObject.set("txt_scriptcontext", " ");
	      dynamicObject.set("creater",Long.valueOf(RequestContext.get().getUserId()));
	      dynamicObject.set("createdate",Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
	      dynamicObject.set("modifier",Long.valueOf(RequestContext.get().getUserId()));
	      dynamicObject.set("modifydate",Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
	      
	      String isv = dynamicObject.getString("isv");
	      if (StringUtils.isBlank(isv)) {
	        isv = ISVService.getISVInfo().getId();
	        dynamicObject.set("isv", isv);
	      }
	      SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	      // Same log entry as a new save, but described as save-as.
	      AppUtils.addLog(IDE_PLUGINSCRIPT,ResManager.loadKDString("保存","ScriptNewPlugin_12", "bos-devportal-plugin",new Object[0]),ResManager.loadKDString("脚本另存为","ScriptNewPlugin_14", "bos-devportal-plugin",new Object[0]));
	      //保存脚本另存后需要通知编辑页面更新脚本内容和脚本编码
	      Map<String, Object> returnData = new HashMap<String, Object>();
	      // Unlike the new-script branch, the returned content is encoded with the form's
	      // configured KD encoding, and neither the application id nor the type is returned.
	      String encodeType = this.getView().getFormShowParameter().getFormConfig().getKdEncoding();
	      returnData.put(CONTENT, KDEncodeUtil.kdEncoding(encodeType,content));
	      returnData.put(SCRIPTNUMBER, scriptNumber);
	      returnData.put("id", id);
	      returnData.put(KEY_BIZUNITID, bizUnitId);
	      this.getView().returnDataToParent(returnData);
	      this.getView().close();
	    }

  }
  
  /**
   * 根据传入的插件类型和插件名称信息，生成初始化的插件结构
   *  @return
   */
  private String initScriptContent() {
	  // Result is the comment header followed by the plugin object literal.
	  StringBuilder titileContent = this.initTitleContent();
	  StringBuilder mainContent = this.initMainContent();
	  return titileContent.append(mainContent).toString();
  		}
  
  /**
   * 注释块内容
   * @return
   */
  private StringBuilder initTitleContent() {
	  StringBuilder titileContent = new StringBuilder();
	  titileContent.append("/**\n");
	  titileContent.append("* @author ");
	  // The header records the current user's name and today's date in yyyy-MM-dd form.
	  String userName = RequestContext.get().getUserName();
	  titileContent.append(userName);
	  titileContent.append("\n");
	  titileContent.append("* @date ");
	  titileContent.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	  titileContent.append("\n*/\n");
	  return titileContent;
  		}
  
  /**
   * 主体代码块，含各注册监听事件
   * @return
   */
  private StringBuilder initMainContent() {
	  // The type index is resolved to a class, and the name in its KSObject annotation becomes the
	  // constructor the script calls.
	  String scriptType = this.getModel().getValue(SCRIPTTYPE).toString();
	  String pluginJSName = "";
	  try {
		  Class<?> pluginClass = Class.forName(ScriptUtil.getClassFullNameByIndex(Integer.parseInt(scriptType)));
		  //KSName，脚本中调用时的类名称
		  KSObject control = pluginClass.getAnnotation(KSObject.class);
		  pluginJSName = control.name();
	  } catch(NumberFormatException e) {
    		// If the type is not a number or the class can't be loaded, the error is logged and
    		// the name stays empty, producing "var plugin = new ({".
    		logger.error(e.getMessage());
	  } catch(ClassNotFoundException e) {
    		logger.error(e.getMessage());
	  }
	  
	  StringBuilder mainContent = new StringBuilder();
	  // Example with annotation name X and one method: var plugin = new X({, the method entries,
	  // then });.
	  mainContent.append("var plugin = new ");
	  mainContent.append(pluginJSName);
	  mainContent.append("({\n");
	  mainContent.append(initFunctionContent());
	  mainContent.append("});");
	  return mainContent;
  		}
  
  /**
   * 根据选择的插入方法列表，新增相应的方法
   * @return
   */
  private StringBuilder initFunctionContent() {
	  // Method names come from the model, counts from the page cache; both are split on commas and
	  // consumed in step, so every name needs a count at the same position.
	  String insertMethods = this.getModel().getValue(KEY_INSERTFUN).toString();
	  StringBuilder functionContent = new StringBuilder();
	  if("".equals(insertMethods)) {
		  // An empty list yields just a newline between the braces.
		  functionContent.append('\n');
		  return functionContent;
  			} else {
  				// Leaves the builder empty so the separator test below skips the first method.
  				functionContent.append("");
  			}
	  List<String> fullMethods = Arrays.asList(insertMethods.split(","));
	  List<String> paramCounts = Arrays.asList(this.getPageCache().get(KEY_PARAMCOUNTS).split(","));
	  Iterator<String> itm = fullMethods.iterator();
	  Iterator<String> itp = paramCounts.iterator();
	  while (itm.hasNext()) {
		  // A comma and newline go before every method except the first.
		  if (!"".equals(functionContent.toString())) {
			  functionContent.append(",\n");
		  	}
		  String pluginFunName = itm.next();
		  // For initData with count 0 the entry is a tab, "initData : function(){", a newline, a
		  // tab, a newline, a tab and the closing brace.
		  int paramCount = Integer.parseInt(itp.next());
		  StringBuilder function = new StringBuilder();
		  function.append('\t');
		  function.append(pluginFunName);
		  function.append(" : function(");
		  function.append(buildParam(paramCount));
		  function.append("){\n");
		  function.append('\t');
		  function.append('\n');
		  function.append('\t');
		  function.append('}');
		  functionContent.append(function);
  			}
	  functionContent.append('\n');
	  return functionContent;

  		}
  
  /**
   * 处理插入的方法列表，根据方法参数个数，构造合适的参数
   * 需要注意，方法有可能不存在参数，构造时需要增加判断
   * @param  paramCount
   * @return
   */
  private StringBuilder buildParam(int paramCount) {
	  StringBuilder paramBuilder = new StringBuilder();
	  // Zero gives an empty parameter list, one gives e, and two or more give numbered names: 3
	  // yields e1,e2,e3.
	  if (paramCount == 0) {
		  paramBuilder.append("");
		  return paramBuilder;
  			} else if (paramCount == 1) {
  				paramBuilder.append('e');
    			return paramBuilder;
  			} else {
  				paramBuilder.append("");
  			}
	  //参数个数>=2时，循环增加参数个数
	  for (int i = 0;i < paramCount;i++) {
		  // The first name has no leading comma; later ones get ",e" plus i+1, so i=1 adds ",e2".
		  if (i == 0) {
			  paramBuilder.append("e1");
  			} else {
  				paramBuilder.append(",e");
  				paramBuilder.append(i+1);
  			}
  		}
	  return paramBuilder;
  		}
  
  /** 
   * 脚本新建时的必录项校验
   * @return
   */
  private boolean checkValidation() {
	  //脚本名称的校验
	  String scriptName = this.getModel().getValue("scriptname").toString();
	  //脚本编码的校验
	  String scriptNumber = this.getModel().getValue(SCRIPTNUMBER).toString();
	  // Checks run in a fixed order and the first failure shows its tip and returns false.
	  if (StringUtils.isBlank(scriptName) || StringUtils.isBlank(scriptNumber)) {
		  this.getView().showTipNotification(ResManager.loadKDString("脚本名称和编码不能为空。", "ScriptNewPlugin_15", "bos-devportal-plugin",new Object[0]));
		  return false;
  			}
	  if (this.getModel().getValue(SCRIPTTYPE) == null) {
		  this.getView().showTipNotification(ResManager.loadKDString("脚本类型不能为空。", "ScriptNewPlugin_16", "bos-devportal-plugin",new Object[0]));
		  return false;
  			}
      DynamicObject bizApp = (DynamicObject)this.getModel().getValue(KEY_BIZAPP);
      if (bizApp == null) {
    	  this.getView().showTipNotification(ResManager.loadKDString("业务应用不能为空。", "ScriptNewPlugin_17", "bos-devportal-plugin",new Object[0]));
    	  return false;
	    	}
      // A blank group name stops the save, even though the group id itself is read from the page
      // cache.
      String bizUnit = this.getModel().getValue(KEY_BIZUNIT).toString();
      if(StringUtils.isBlank(bizUnit)) {
    	  this.getView().showTipNotification(ResManager.loadKDString("功能分组不能为空。", "ScriptNewPlugin_18", "bos-devportal-plugin",new Object[0]));
    	  return false;
	    	}
      // Upper-case letters pass this pattern; the number is lower-cased before the uniqueness
      // query and before storing.
      String regex = "[a-z0-9A-Z_]+";
      if (!Pattern.matches(regex, scriptNumber)) {
		  this.getView().showTipNotification(ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "ScriptNewPlugin_19", "bos-devportal-plugin",new Object[0]));
		  return false;
  			}
      // Numbers are compared in lower case, so Demo collides with an existing demo, while names
      // are compared exactly as typed.
      QFilter qNumber = new QFilter(TXT_SCRIPTNUMBER,"=", scriptNumber.toLowerCase());
      QFilter qName = new QFilter(TXT_SCRIPTNAME,"=",scriptName);
      QFilter[] filters = new QFilter[] {qNumber};
      // Two separate queries let the tip say whether the number or the name is already taken.
      boolean exists = QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters);
      if (exists) {
    	  this.getView().showTipNotification(ResManager.loadKDString("脚本编码已存在。", "ScriptNewPlugin_20", "bos-devportal-plugin",new Object[0]));
    	  return false;
    	}
      filters = new QFilter[] {qName};
      exists = QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters);
      if (exists) {
    	  this.getView().showTipNotification(ResManager.loadKDString("脚本名称已存在。", "ScriptNewPlugin_21", "bos-devportal-plugin",new Object[0]));
    	  return false;
    	}
      return true;
  		}
  
  /**
   * 新增插入方法弹出框，点确定的回调
   * @param e
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
		// A null return leaves the current methods and counts in place.
		if (e.getReturnData() != null) {
			if ("insertfuncloseaction".equals(e.getActionId())) {
	            @SuppressWarnings("unchecked")
				Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
	            // The picker returns the comma-separated names and their matching counts; both are
	            // stored so initFunctionContent can pair them by position.
	            String selectMethod = returnData.get("methodname").toString();
	            //参数个数在对话框中更新，要在此更新当前页pageCache中的值
	            String paramCount = returnData.get("paramcount").toString();
				this.getModel().setValue(KEY_INSERTFUN, selectMethod);
				this.getPageCache().put(KEY_PARAMCOUNTS, paramCount);
			  }
		  }
  		}
  
  /**
   * 构造不存在脚本编码，递增脚本编码名称
   * @param scriptNumber
   * @return
   */
  private String autoScriptNumber(String scriptNumber) {
    // Suffixes start at 1 and rise until checkNumber finds no record, so the base number itself is
    // never returned: abc becomes abc1, or abc3 if abc1 and abc2 exist.
    int i = 1;
	String number = scriptNumber + i;
	// Each loop step runs one existence query.
	while (this.checkNumber(number)) {
      i++;
	  number = scriptNumber + i;
	  	}
	return number;
  		}
  
  /**
   * 判断输入的脚本编码是否存在
   * @param number
   * @return
   */
  private Boolean checkNumber(String number) {
	  // Lower-cases before querying, matching how numbers are stored on save.
	  QFilter qNumber = new QFilter(TXT_SCRIPTNUMBER,"=", number.toLowerCase());
	  QFilter[] filters = new QFilter[] {qNumber};
      return QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters);
  		}

}
