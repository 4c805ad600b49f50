/*
 * Drives the dialog that adds or edits one menu entry of a business application. On open,
 * afterCreateNewData fills the model with defaults for a new entry or with the stored menu's
 * values, and puts the ids it needs in the page cache for later round trips. Pressing confirm runs
 * beforeClick, which checks ownership and required fields and has confirm write the model into the
 * application metadata and save it; click then returns name and ids to the opener and closes. A
 * visibility change is first confirmed in a message box whose callback saves, cascades visibility
 * to descendant menus and closes.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Form plugin and click listener for the menu dialog. beforeClick does the saving for the confirm
 * button, and click opens the pickers or returns the result. Each picker reports back through
 * closedCallBack under the action id given when it is opened.
 */
public class BizAppMenuPlugin extends AbstractFormPlugin implements ClickListener {
   /**
    * Used only by writeLog, to record a failed metadata log write at info level.
    */
   private static Log logger = LogFactory.getLog(BizAppMenuPlugin.class);
   /**
    * Open-type value written to the "openttype" field for menus that open in a modal window.
    */
   public static final String OPENTYPE_MODEL = "Modal";
   /**
    * Open-type value used as the default for new menus and for blank, "0" or unknown stored open
    * types that are not modal.
    */
   public static final String OPENTYPE_MAINNEWTABPAGEL = "MainNewTabPage";
   /**
    * Parallel to icons: afterCreateNewData picks one random index for both arrays, so a new menu's
    * vector font class and its shortcut image always come from the same position.
    */
   protected static final String[] vectors = new String[]{"kdfont kdfont-cebianlantubiao1beifen", "kdfont kdfont-cebianlantubiao6beifen", "kdfont kdfont-tongyongtubiao3", "kdfont kdfont-tongyongtubiao4", "kdfont kdfont-tongyongtubiao5"};
   /**
    * Shortcut image paths, index-matched with vectors; both arrays must keep the same length of
    * five, because the random index is drawn from 0 to 4.
    */
   protected static final String[] icons = new String[]{"/icons/pc/application/tysj4_48_48.png", "/icons/pc/application/tysj5_48_48.png", "/icons/pc/application/tysj_48_48.png", "/icons/pc/application/tysj2_48_48.png", "/icons/pc/application/tysj3_48_48.png"};
   /**
    * Source of the index from 0 to 4 that picks the default vector and icon pair for a new menu.
    */
   private SecureRandom random = new SecureRandom();
   /**
    * Control and field keys of the dialog; the methods below write the same keys as inline
    * literals.
    */
   private static final String PARENTMENUNAME = "parentmenuname";
   private static final String FORMNAME = "formname";
   private static final String CONFIRM = "confirm";
   private static final String VECTORAP = "vectorap";
   private static final String SHOETCUTICON = "shortcuticon";
   private static final String PARAMETER = "parameter";
   private static final String NODEID = "nodeid";
   private static final String PARENTNODEID = "parentnodeid";
   private static final String BIZAPPID = "bizappid";
   private static final String PARENTMENUID = "parentmenuid";
   private static final String MENUSEQ = "menuseq";
   /**
    * Key of the open-type field as the model spells it; every read and write of the open type in
    * this class uses this exact spelling.
    */
   private static final String OPENTYPE = "openttype";
   private static final String VECTORVALUE = "vectorvalue";
   private static final String SHORTCUTENTRANCE = "shortcutentrance";
   private static final String MENUNAME = "menuname";
   private static final String PARAMETERTYPE = "parametertype";
   private static final String DESCRIPTION = "description";
   private static final String CAPTION = "caption";
   private static final String PERMISSION = "permission";
   private static final String VISIBLE = "visible";
   private static final String BOS_FORMMETA = "bos_formmeta";
   private static final String FORMID = "formid";
   private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
   private static final String MENUID = "menuid";
   private static final String LISTSHOWPARAMETER = "ListShowParameter";
   private static final String VALUE = "value";
   /**
    * Page-cache key for the flag that confirm sets when it has cascaded visibility to the
    * descendant menus; the flag is passed on to the opener as "visibleChange".
    */
   private static final String VisibleChange = "visibleChange";

   /**
    * Only these six controls reach beforeClick and click; both methods dispatch on the control
    * key.
    */
   public void registerListener(EventObject e) {
      this.addClickListeners(new String[]{"formname", "vectorap", "shortcuticon", "parameter", "confirm", "parentmenuname"});
   }

   /**
    * Runs once when the dialog's data is created. It reads the opener's custom params, locks the
    * form for view-only resources, and caches the app, parent and node ids. It then either
    * prepares a new entry (ADDNEW) or copies the stored menu into the model (EDIT).
    */
   public void afterCreateNewData(EventObject e) {
      FormShowParameter bsp = this.getView().getFormShowParameter();
      Map<String, Object> map = bsp.getCustomParams();
      // A "view" status hides confirm and disables the panel, but execution continues so the
      // fields are still filled for reading.
      if (StringUtils.isNotBlank(map.get("status")) && "view".equals(map.get("status").toString())) {
         this.getView().setVisible(false, new String[]{"confirm"});
         this.getView().setEnable(false, new String[]{"flexpanelap"});
         this.getView().showTipNotification(ResManager.loadKDString("资源不属于当前开发商，只允许查看。", "BizAppMenuPlugin_16", "bos-devportal-plugin", new Object[0]));
      }

      // nodeid, parentnodeid and bizappid are required custom params; a missing one makes toString
      // throw a NullPointerException.
      String nodeId = map.get("nodeid").toString();
      String parentNodeId = map.get("parentnodeid").toString();
      String bizAppId = map.get("bizappid").toString();
      // These ids go into the page cache because later requests read them back from it: confirm
      // reads nodeid, click falls back to bizappid, and the chooseParentUnit callback compares
      // against parentnodeid.
      this.getPageCache().put("bizappid", bizAppId);
      this.getPageCache().put("parentnodeid", parentNodeId);
      this.getPageCache().put("nodeid", nodeId);
      String addType = (String)this.getView().getFormShowParameter().getCustomParam("addtype");
      IDataModel model = this.getModel();
      AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
      // A new entry gets a parent, a sequence one above the highest sibling and default open type
      // and icons; any addtype other than the two below leaves parent and sequence unset.
      if (bsp.getStatus().equals(OperationStatus.ADDNEW)) {
         String seq;
         // "addnewnode" adds a sibling of the selected node, so its parent is the selected node's
         // parent; a parent equal to the app id means a top-level menu that shows the app's name
         // as parent.
         if ("addnewnode".equals(addType)) {
            if (parentNodeId.equals(bizAppId)) {
               model.setValue("parentmenuname", appMeta.getName().getLocaleValue());
               model.setValue("parentmenuid", bizAppId);
               // Example: top-level menus with sequences 1, 2 and 5 give getMaxSeq 5, so the new
               // menu gets "6".
               seq = String.valueOf(this.getMaxSeq(bizAppId, bizAppId) + 1);
               model.setValue("menuseq", seq);
            } else {
               AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentNodeId, bizAppId, false);
               model.setValue("parentmenuname", appMenuElement.getName().getLocaleValue());
               model.setValue("parentmenuid", parentNodeId);
               seq = String.valueOf(this.getMaxSeq(bizAppId, parentNodeId) + 1);
               model.setValue("menuseq", seq);
            }
         } else if ("addnewsonnode".equals(addType)) {
            if (bizAppId.equals(nodeId)) {
               model.setValue("parentmenuname", appMeta.getName().getLocaleValue());
               model.setValue("parentmenuid", bizAppId);
               seq = String.valueOf(this.getMaxSeq(bizAppId, bizAppId) + 1);
               model.setValue("menuseq", seq);
            } else {
               AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(nodeId, bizAppId, false);
               model.setValue("parentmenuname", appMenuElement.getName().getLocaleValue());
               model.setValue("parentmenuid", nodeId);
               seq = String.valueOf(this.getMaxSeq(bizAppId, nodeId) + 1);
               model.setValue("menuseq", seq);
            }
         }

         model.setValue("openttype", "MainNewTabPage");
         // One index drives both defaults, so the vector font class and the shortcut image are the
         // matching pair at that position.
         int num = this.random.nextInt(5);
         Vector vector = (Vector)this.getControl("vectorap");
         // The local variable shadows the static array, so the field is reached through its fully
         // qualified class name.
         String vectors = kd.bos.devportal.plugin.BizAppMenuPlugin.vectors[num];
         vector.setFontClass(vectors);
         this.getModel().setValue("vectorvalue", vectors);
         IImage icon = (IImage)this.getControl("shortcuticon");
         String iconString = kd.bos.devportal.plugin.BizAppMenuPlugin.icons[num];
         icon.setUrl(iconString);
         this.getModel().setValue("shortcutentrance", iconString);
      } else {
         // Statuses other than ADDNEW and EDIT stop here with only the ids cached.
         if (!bsp.getStatus().equals(OperationStatus.EDIT)) {
            return;
         }

         // Menus whose id ends with "#hpce" become read-only here; getMaxSeq also leaves such ids
         // out of the top-level maximum.
         if (nodeId.endsWith("#hpce")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"menuname", "formname", "description", "vectorap", "shortcuticon", "openttype", "permission", "parentmenuname", "parametertype", "caption", "parameter"});
         }

         // Linear search for the menu whose id equals nodeId; once it is found and copied, the
         // loop ends with break. If no id matches, the fields stay empty and only the icon refresh
         // below runs.
         int i = 0;

         while(i < appMeta.getAppMenus().size()) {
            AppMenuElement menu = (AppMenuElement)appMeta.getAppMenus().get(i);
            if (!menu.getId().equals(nodeId)) {
               ++i;
            } else {
               model.setValue("menuseq", menu.getSeq());
               model.setValue("menuname", menu.getName());
               model.setValue("description", menu.getDescription());
               model.setValue("visible", menu.getVisible());
               String formId = menu.getFormId();
               boolean exists = false;
               // formid is set only when a bos_formmeta row with that id still exists, so a form
               // id that points nowhere is not put into the model.
               if (StringUtils.isNotBlank(formId)) {
                  exists = QueryServiceHelper.exists("bos_formmeta", formId);
                  if (exists) {
                     model.setValue("formid", formId);
                  }
               }

               String menuType = menu.getMenuType();
               model.setValue("menutype", menuType);
               if ("link".equalsIgnoreCase(menuType)) {
                  model.setValue("linkurl", menu.getLinkUrl());
               } else if ("page".equalsIgnoreCase(menuType)) {
                  // formName stays "" when the runtime metadata is missing and is still written;
                  // it is written only when the form row exists.
                  String formName = "";
                  if (exists) {
                     AbstractMetadata formMeta = MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                     if (formMeta != null) {
                        // Print models are read through PrintMetadata and every other model type
                        // through FormMetadata; only the localized name is taken from either.
                        if ("PrintModel".equals(formMeta.getModelType())) {
                           PrintMetadata pm = (PrintMetadata)formMeta;
                           formName = pm.getName().getLocaleValue();
                        } else {
                           FormMetadata fm = (FormMetadata)formMeta;
                           formName = fm.getName().getLocaleValue();
                        }
                     }

                     model.setValue("formname", formName);
                  }
               }

               String parameter = menu.getParameter();
               model.setValue("caption", menu.getCaption());

               try {
                  // The stored parameter JSON can hold a caption key that has its own field, so
                  // the key is stripped. Example: {"caption":"X","a":1} becomes {"a":1}, and
                  // {"caption":"X"} becomes null because nothing else is left.
                  if (StringUtils.isNotBlank(parameter)) {
                     HashMap<String, Object> parameterMap = (HashMap)JSONUtils.cast(parameter, HashMap.class);
                     parameterMap.remove("caption");
                     if (parameterMap.size() == 0) {
                        parameter = null;
                     } else {
                        parameter = JSONUtils.toString(parameterMap);
                     }
                  }
               } catch (IOException ioException) {
                  throw new KDBizException(ResManager.loadKDString("入口参数caption转换失败。", "BizAppMenuPlugin_0", "bos-devportal-plugin", new Object[0]));
               }

               model.setValue("parameter", parameter);
               model.setValue("parametertype", menu.getParameterType());
               String opentType = menu.getOpenType();
               // Open type mapping: blank, "0" or "MainNewTabPage" give MainNewTabPage, and any
               // other stored value, such as "1" or "Modal", gives Modal.
               if (StringUtils.isBlank(opentType)) {
                  model.setValue("openttype", "MainNewTabPage");
               } else if (!"0".equals(opentType) && !"MainNewTabPage".equals(opentType)) {
                  model.setValue("openttype", "Modal");
               } else {
                  model.setValue("openttype", "MainNewTabPage");
               }

               model.setValue("permission", menu.getPermission());
               model.setValue("vectorvalue", menu.getVectorImage());
               model.setValue("shortcutentrance", menu.getIconShortcut());
               String parentID = menu.getParentId();
               // getBizAppIds lists the ids that count as the application root; a parent found in
               // that list, or a blank parent, marks a top-level menu.
               JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
               // A real parent menu shows its own name. For a top-level menu the app name is shown
               // and the parent selector is disabled, so the menu cannot be moved under another
               // menu from here.
               if (!StringUtils.isBlank(parentID) && !appIds.contains(parentID)) {
                  AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentID, bizAppId, false);
                  model.setValue("parentmenuid", parentID);
                  model.setValue("parentmenuname", appMenuElement.getName().getLocaleValue());
               } else {
                  model.setValue("parentmenuid", parentID);
                  model.setValue("parentmenuname", appMeta.getName().getLocaleValue());
                  this.getView().setEnable(Boolean.FALSE, new String[]{"parentmenuname"});
               }
               break;
            }
         }

         // Pushes the stored font class and image url to the two controls; a blank value leaves
         // the control as it was.
         Vector vector = (Vector)this.getControl("vectorap");
         String vector_s = (String)this.getModel().getValue("vectorvalue");
         if (StringUtils.isNotBlank(vector_s)) {
            vector.setFontClass(vector_s);
         }

         IImage icon = (IImage)this.getControl("shortcuticon");
         String shortCut = (String)this.getModel().getValue("shortcutentrance");
         if (StringUtils.isNotBlank(shortCut)) {
            icon.setUrl(shortCut);
         }
      }

   }

   /**
    * Hides the save bar when the app is not the current developer's. For an edited page menu it
    * checks again that the bound form exists: if so, it rebuilds the parameter-type combo from the
    * form's model type and refreshes the name; if not, it clears the form name and shows a tip.
    */
   public void afterBindData(EventObject e) {
      FormShowParameter bsp = this.getView().getFormShowParameter();
      Map<String, Object> map = bsp.getCustomParams();
      String bizAppID = (String)map.get("bizappid");
      if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppID)) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"barsave"});
      }

      if (bsp.getStatus().equals(OperationStatus.EDIT)) {
         String id = (String)this.getModel().getValue("formid");
         String menuType = (String)this.getModel().getValue("menutype");
         if (StringUtils.isNotBlank(id) && "page".equalsIgnoreCase(menuType)) {
            boolean exists = QueryServiceHelper.exists("bos_formmeta", id);
            if (exists) {
               DynamicObject form = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", "modeltype,name");
               this.setComboEdit(form.getString("modeltype"));
               this.getModel().setValue("formname", form.getLocaleString("name").getLocaleValue());
            } else {
               this.getModel().setValue("formname", null);
               // Passing "" sends setComboEdit to its default branch, so the combo is left with
               // one empty item.
               this.setComboEdit("");
               this.getView().showTipNotification(ResManager.loadKDString("菜单页面不存在，请重新配置。", "BizAppMenuPlugin_1", "bos-devportal-plugin", new Object[0]), 2000);
            }
         }
      }

   }

   /**
    * Handles only confirm and cancels the click when the app belongs to another developer, when a
    * required field is empty, or when confirm asks to cancel. When the click goes through, the
    * save has already happened here, and click only returns the result.
    */
   public void beforeClick(BeforeClickEvent evt) {
      String key = ((Control)evt.getSource()).getKey();
      if ("confirm".equalsIgnoreCase(key)) {
         String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
         if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            evt.setCancel(true);
         } else if (!this.checkNotNull()) {
            evt.setCancel(true);
         } else {
            boolean cancel = this.confirm(false);
            if (cancel) {
               evt.setCancel(cancel);
            }
         }
      }

   }

   /**
    * Writes the model into the cached application metadata and saves it. It returns true to cancel
    * the click (blank name, or a visibility prompt was shown) and false after a save.
    * confirmCallback is true only when the user has already agreed to cascade a visibility change.
    */
   private boolean confirm(boolean confirmCallback) {
      String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
      String parentNodeId = (String)this.getModel().getValue("parentmenuid");
      String nodeId = this.getPageCache().get("nodeid");
      FormShowParameter bsp = this.getView().getFormShowParameter();
      String menuName = this.getModel().getValue("menuname").toString();
      if (!"".equals(menuName) && !StringUtils.isBlank(menuName)) {
         // The whole metadata object is loaded, its menu list is changed in place, and the whole
         // object is saved below.
         AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
         List<AppMenuElement> appMenus = metadata.getAppMenus();
         IDataModel model = this.getModel();
         DynamicObject appMenuObj = model.getDataEntity();
         if (bsp.getStatus().equals(OperationStatus.ADDNEW)) {
            AppMenuElement appMenuElement = AppMetaServiceHelper.CreateBlankAppMenuElement();
            // The new id comes from a global long id generator and is cached under "menuid", so
            // click and confirmCallBack can return it to the opener; edits never set this key, so
            // they return a null id.
            String menuId = String.valueOf(DBServiceHelper.genGlobalLongId());
            this.getPageCache().put("menuid", menuId);
            appMenuElement.setId(menuId);
            appMenuElement.setName(LocaleString.fromMap(appMenuObj.getLocaleString("menuname")));
            String menuType = (String)model.getValue("menutype");
            appMenuElement.setMenuType(menuType);
            if ("page".equalsIgnoreCase(menuType)) {
               appMenuElement.setFormName((String)model.getValue("formname"));
            } else if ("link".equalsIgnoreCase(menuType)) {
               appMenuElement.setLinkUrl((String)model.getValue("linkurl"));
            }

            String formId = (String)model.getValue("formid");
            appMenuElement.setFormId(formId);
            if (StringUtils.isNotBlank(formId)) {
               appMenuElement.setFormNumber(MetadataDao.getNumberById(formId));
            }

            // The menu number is the first ten hex characters of a random UUID with dashes
            // removed; for example "3f2a9c1e-7b4d-..." gives "3f2a9c1e7b".
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String menuNum = uuid.substring(0, 10);
            appMenuElement.setNumber(menuNum);
            appMenuElement.setDescription(LocaleString.fromMap(appMenuObj.getLocaleString("description")));
            // With no parent chosen, the app id becomes the parent, which makes the menu top
            // level.
            if (StringUtils.isBlank(parentNodeId)) {
               appMenuElement.setParentId(bizAppId);
            } else {
               appMenuElement.setParentId(parentNodeId);
            }

            // The sequence is narrowed to short; a value above 32767 wraps, for example 32768
            // becomes -32768.
            Integer seq = (Integer)model.getValue("menuseq");
            appMenuElement.setSeq(seq.shortValue());
            appMenuElement.setVectorImage((String)model.getValue("vectorvalue"));
            appMenuElement.setIconShortcut((String)model.getValue("shortcutentrance"));
            String openType = (String)model.getValue("openttype");
            appMenuElement.setOpenType(openType);
            // Permission is a reference field; only its primary key is stored as a string, or null
            // when it is empty.
            DynamicObject permItemObj = (DynamicObject)model.getValue("permission");
            if (permItemObj != null) {
               appMenuElement.setPermission(permItemObj.getPkValue().toString());
            } else {
               appMenuElement.setPermission((String)null);
            }

            appMenuElement.setVisible(model.getValue("visible").toString());
            appMenuElement.setParameterType((String)model.getValue("parametertype"));
            String parameter = (String)model.getValue("parameter");
            // The caption is copied only when its value in the current locale is not blank;
            // otherwise the new element keeps its blank default.
            String captionLocaleValue = appMenuObj.getLocaleString("caption").getLocaleValue();
            if (StringUtils.isNotBlank(captionLocaleValue)) {
               appMenuElement.setCaption(LocaleString.fromMap(appMenuObj.getLocaleString("caption")));
            }

            appMenuElement.setParameter(parameter);
            appMenus.add(appMenuElement);
         } else if (bsp.getStatus().equals(OperationStatus.EDIT)) {
            // EDIT updates in place the existing element whose id equals the node id cached when
            // the dialog opened.
            for (AppMenuElement appMenu : appMenus) {
               if (!nodeId.equals(appMenu.getId())) {
                  continue;
               }

               String oldVisible = appMenu.getVisible();
               // A null visible value counts as "false" for both the cascade check and the stored
               // value.
               String visible = model.getValue("visible") == null ? "false" : model.getValue("visible").toString();
               appMenu.setVisible(visible);
               // On the second pass, made after the user clicked Yes, the flag for the opener is
               // set and every descendant gets the same visibility.
               if (confirmCallback) {
                  this.getPageCache().put("visibleChange", "true");
                  this.updateAllSubMenu(appMenus, appMenu.getId(), visible);
               } else if (this.checkVisible(oldVisible, visible)) {
                  ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updateAllSubMenu", this);
                  this.getView().showConfirm(ResManager.loadKDString("下级菜单可见性将跟随改变，确认保存？", "BizAppMenuPlugin_15", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                  return true;
               }

               // Reads the stored per-locale names of this menu from T_META_MENURUNTIME_L; rows
               // with a blank name are skipped. Parameter type 12 is java.sql.Types.VARCHAR.
               String sql = String.format("SELECT FPKID,FID,FLOCALEID,FNAME from %s where FID = ? ", "T_META_MENURUNTIME_L");
               SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FID", 12, appMenu.getId())};
               Map<String, String> values = (Map)DB.query(DBRoute.meta, sql, params, (rs) -> {
                  Map<String, String> fmultilMap = new HashMap();

                  while(rs.next()) {
                     String flocalId = rs.getString("FLOCALEID");
                     String fname = rs.getString("FNAME");
                     if (StringUtils.isNotBlank(fname)) {
                        fmultilMap.put(flocalId, fname);
                     }
                  }

                  return fmultilMap;
               });
               // Overlays the edited names on the stored ones, so locales missing from the edited
               // map keep their stored text. Example: stored {zh_CN:"A", en_US:"B"} and edited
               // {zh_CN:"C"} give {zh_CN:"C", en_US:"B"}.
               Map<String, String> newValues = appMenuObj.getLocaleString("menuname");
               Iterator<Entry<String, String>> entryIterator = newValues.entrySet().iterator();

               while(entryIterator.hasNext()) {
                  Entry<String, String> entry = entryIterator.next();
                  String flocalId = entry.getKey();
                  String fname = entry.getValue();
                  values.put(flocalId, fname);
               }

               appMenu.setName(LocaleString.fromMap(values));
               String formName = (String)model.getValue("formname");
               String menuType = (String)model.getValue("menutype");
               appMenu.setMenuType(menuType);
               // A page menu with a form name keeps the form id and number and drops any link.
               // Every other case, including a page menu with a blank form name, clears the form
               // fields and keeps the link url, with blank stored as null.
               if (StringUtils.isNotBlank(formName) && "page".equalsIgnoreCase(menuType)) {
                  appMenu.setFormName(formName);
                  appMenu.setFormId((String)model.getValue("formid"));
                  if (StringUtils.isNotBlank(appMenu.getFormId())) {
                     appMenu.setFormNumber(MetadataDao.getNumberById(appMenu.getFormId()));
                  }

                  appMenu.setLinkUrl((String)null);
               } else {
                  appMenu.setFormName("");
                  appMenu.setFormId("");
                  appMenu.setFormNumber((String)null);
                  String linkUrl = (String)model.getValue("linkurl");
                  appMenu.setLinkUrl(StringUtils.isBlank(linkUrl) ? null : linkUrl);
               }

               appMenu.setDescription(LocaleString.fromMap(appMenuObj.getLocaleString("description")));
               Integer seq = (Integer)model.getValue("menuseq");
               appMenu.setSeq(seq.shortValue());
               // The parent comes from the model, so a parent picked through chooseParentUnit
               // moves the menu under it when it is saved.
               String parentId = (String)model.getValue("parentmenuid");
               appMenu.setParentId(parentId);
               appMenu.setIconShortcut((String)model.getValue("shortcutentrance"));
               appMenu.setVectorImage((String)model.getValue("vectorvalue"));
               appMenu.setOpenType((String)model.getValue("openttype"));
               DynamicObject permItemObj = (DynamicObject)model.getValue("permission");
               if (permItemObj != null) {
                  appMenu.setPermission(permItemObj.getPkValue().toString());
               } else {
                  appMenu.setPermission((String)null);
               }

               String parameter = (String)model.getValue("parameter");
               String captionLocaleValue = appMenuObj.getLocaleString("caption").getLocaleValue();
               // Unlike a new menu, an edited menu has its caption cleared when the current-locale
               // caption is blank.
               if (StringUtils.isNotBlank(captionLocaleValue)) {
                  appMenu.setCaption(LocaleString.fromMap(appMenuObj.getLocaleString("caption")));
               } else {
                  appMenu.setCaption((LocaleString)null);
               }

               appMenu.setParameter(parameter);
               appMenu.setParameterType((String)model.getValue("parametertype"));
            }
         }

         // The thread-scoped flag is set just before each of the two calls that follow it: the
         // metadata save and the operation log entry.
         ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
         AppMetaServiceHelper.save(metadata);
         // Failures while writing the metadata log are swallowed inside writeLog, so they do not
         // stop the operation log entry or the return.
         writeLog(bizAppId);
         ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
         AppUtils.addLog("bos_devportal_menu", ResManager.loadKDString("保存", "BizAppMenuPlugin_2", "bos-devportal-plugin", new Object[0]), ResManager.loadKDString("保存菜单", "BizAppMenuPlugin_3", "bos-devportal-plugin", new Object[0]));
         // false lets the click go on to click, which returns the result to the opener.
         return false;
      } else {
         this.getView().showErrorNotification(ResManager.loadKDString("名称为空，请添加名称。", "BizAppMenuPlugin_14", "bos-devportal-plugin", new Object[0]));
         return true;
      }
   }

   /**
    * Reacts only to Yes on the "updateAllSubMenu" prompt. It reruns confirm with cascading on,
    * then returns the same data click would and closes itself, because the original click was
    * cancelled. On any other answer nothing is saved and the dialog stays open.
    */
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      super.confirmCallBack(messageBoxClosedEvent);
      if (StringUtils.equalsIgnoreCase("updateAllSubMenu", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
         this.confirm(true);
         String menuName = this.getModel().getValue("menuname").toString();
         String parentMenuId = this.getModel().getValue("parentmenuid").toString();
         String menuId = this.getPageCache().get("menuid");
         String visibleChange = this.getPageCache().get("visibleChange");
         Map<String, String> returnData = new HashMap();
         returnData.put("menuname", menuName);
         returnData.put("menuid", menuId);
         returnData.put("parentmenuid", parentMenuId);
         if (StringUtils.isNotBlank(visibleChange)) {
            returnData.put("visibleChange", visibleChange);
         }

         this.getView().returnDataToParent(returnData);
         this.getView().close();
      }

   }

   /**
    * Reports whether visibility changed, counting blank as its own state. Examples: (blank, blank)
    * gives false; ("true", blank) and (blank, "false") give true; ("true", "true") gives false;
    * ("true", "false") gives true.
    */
   private boolean checkVisible(String oldVisble, String newVisible) {
      if (StringUtils.isBlank(oldVisble) && StringUtils.isBlank(newVisible)) {
         return false;
      } else if (StringUtils.isNotBlank(oldVisble) && StringUtils.isBlank(newVisible)) {
         return true;
      } else {
         return StringUtils.isBlank(oldVisble) && StringUtils.isNotBlank(newVisible) ? true : !oldVisble.equals(newVisible);
      }
   }

   /**
    * Sets visible on every descendant of menuId, but not on menuId itself, which the caller has
    * already set. It groups menus by parent id (menus with a blank parent are left out), collects
    * descendant ids through updateSubMenu, then updates the matches. Example: A→B→C with menuId A
    * updates B and C. A null list or blank id does nothing.
    */
   private void updateAllSubMenu(List<AppMenuElement> appMenus, String menuId, String visible) {
      if (appMenus != null && !StringUtils.isBlank(menuId)) {
         Map<String, List<AppMenuElement>> appMenuGroup = new HashMap(16);
         for (AppMenuElement appMenu : appMenus) {
            String parentId = appMenu.getParentId();
            if (StringUtils.isNotBlank(parentId)) {
               List<AppMenuElement> list = appMenuGroup.get(parentId);
               if (list == null) {
                  list = new ArrayList(10);
               }

               list.add(appMenu);
               appMenuGroup.put(parentId, list);
            }
         }

         if (appMenuGroup != null && !appMenuGroup.isEmpty()) {
            List<AppMenuElement> children = (List)appMenuGroup.get(menuId);
            if (children != null && !children.isEmpty()) {
               Set<String> subMenuIds = new HashSet(10);
               this.updateSubMenu(children, appMenuGroup, subMenuIds);
               for (AppMenuElement appMenu : appMenus) {
                  if (subMenuIds.contains(appMenu.getId())) {
                     appMenu.setVisible(visible);
                  }
               }
            }
         }
      }
   }

   /**
    * Depth-first walk: it adds each menu's id to subMenuIds, then recurses into that menu's
    * children found in the parent-id map.
    */
   private void updateSubMenu(List<AppMenuElement> appMenus, Map<String, List<AppMenuElement>> appMenuGroup, Set<String> subMenuIds) {
      if (appMenus != null && appMenuGroup != null) {
         Iterator<AppMenuElement> menuIterator = appMenus.iterator();

         while(menuIterator.hasNext()) {
            AppMenuElement menu = menuIterator.next();
            subMenuIds.add(menu.getId());
            List<AppMenuElement> children = (List)appMenuGroup.get(menu.getId());
            if (children != null && !children.isEmpty()) {
               this.updateSubMenu(children, appMenuGroup, subMenuIds);
            }
         }

      }
   }

   /**
    * Builds a list dialog over the billFormId entity, then sets its caption and the form id used
    * to show it.
    */
   protected ListShowParameter createAndSetListShowParameter(String billFormId, String fromId, String caption, boolean isMultiSelect) {
      ListShowParameter para = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
      para.setCaption(caption);
      para.setFormId(fromId);
      return para;
   }

   /**
    * Opens the picker that belongs to the clicked control, or, for confirm, returns the saved menu
    * to the opener. Each picker's result comes back in closedCallBack under the action id set
    * here.
    */
   public void click(EventObject evt) {
      String key = ((Control)evt.getSource()).getKey();
      FormShowParameter fsp;
      String bizAppId;
      String params;
      Map<?, ?> mapParams;
      if ("formname".equalsIgnoreCase(key)) {
         // Binding a page is refused when the parent is a real menu that already has a form bound;
         // a blank parent, or one that is an app id, skips this check.
         String parentMenuId = this.getModel().getValue("parentmenuid").toString();
         bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
         JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
         if (StringUtils.isNotBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
            AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentMenuId, bizAppId, false);
            String formId = appMenuElement.getFormId();
            if (StringUtils.isNotBlank(formId)) {
               this.getView().showTipNotification(ResManager.loadKDString("请先解除上级菜单中绑定的页面。", "BizAppMenuPlugin_4", "bos-devportal-plugin", new Object[0]));
               return;
            }
         }

         ListShowParameter listShowParameter = this.createAndSetListShowParameter("bos_formmeta", "bos_devp_formtreelistf7", ResManager.loadKDString("通用表单选择", "BizAppMenuPlugin_5", "bos-devportal-plugin", new Object[0]), false);
         if (listShowParameter != null) {
            String nodeId;
            // The form tree is rooted at the first app id; when getBizAppIds returns none, the
            // cached bizappid is used.
            if (!appIds.isEmpty()) {
               nodeId = (String)appIds.get(0);
            } else {
               nodeId = this.getPageCache().get("bizappid");
            }

            listShowParameter.setCustomParam("nodeid", nodeId);
            listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
            listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // Report query list forms are filtered out, so they cannot be bound to a menu.
            qFilters.add(new QFilter("modeltype", "!=", "ReportQueryListModel"));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
            this.getView().showForm(listShowParameter);
         }
      } else if ("vectorap".equalsIgnoreCase(key)) {
         fsp = new FormShowParameter();
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         fsp.setFormId("ide_vectorlist");
         fsp.setCloseCallBack(new CloseCallBack(this, "vectorapCallBack"));
         this.getView().showForm(fsp);
      } else if ("shortcuticon".equalsIgnoreCase(key)) {
         fsp = new FormShowParameter();
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         fsp.setFormId("ide_pictureselector");
         fsp.setCloseCallBack(new CloseCallBack(this, "shortcuticonCallBack"));
         this.getView().showForm(fsp);
      } else if ("parameter".equalsIgnoreCase(key)) {
         fsp = new FormShowParameter();
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         fsp.setFormId("bos_devp_entryparameter");
         fsp.setCaption(ResManager.loadKDString("入口参数列表", "BizAppMenuPlugin_6", "bos-devportal-plugin", new Object[0]));
         // The current parameter JSON is passed to the editor as a map; a blank parameter gives an
         // empty map.
         params = (String)this.getModel().getValue("parameter");
         mapParams = new HashMap();
         if (StringUtils.isNotBlank(params)) {
            mapParams = (Map)SerializationUtils.fromJsonString(params, Map.class);
         }

         fsp.setCustomParam("params", mapParams);
         fsp.setCloseCallBack(new CloseCallBack(this, "parameterCallBack"));
         this.getView().showForm(fsp);
      } else {
         String menuName;
         // Reached only when beforeClick did not cancel, so the save has already been done. The
         // opener gets the name, the cached new-menu id (null for edits), the parent id and, when
         // a cascade happened, the visibility flag.
         if ("confirm".contentEquals(key)) {
            menuName = this.getModel().getValue("menuname").toString();
            // A blank name shows the same error as confirm and keeps the dialog open.
            if (!"".equals(menuName) && !StringUtils.isBlank(menuName)) {
               String parentMenuId = this.getModel().getValue("parentmenuid").toString();
               String menuId = this.getPageCache().get("menuid");
               String visibleChange = this.getPageCache().get("visibleChange");
               Map<String, String> returnData = new HashMap();
               returnData.put("menuname", menuName);
               returnData.put("menuid", menuId);
               returnData.put("parentmenuid", parentMenuId);
               if (StringUtils.isNotBlank(visibleChange)) {
                  returnData.put("visibleChange", visibleChange);
               }

               this.getView().returnDataToParent(returnData);
               this.getView().close();
            } else {
               this.getView().showErrorNotification(ResManager.loadKDString("名称为空，请添加名称。", "BizAppMenuPlugin_14", "bos-devportal-plugin", new Object[0]));
            }
         } else if ("parentmenuname".contentEquals(key)) {
            FormShowParameter bsp = this.getView().getFormShowParameter();
            Map<String, Object> map = bsp.getCustomParams();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_appmenulist");
            bizAppId = (String)map.get("bizappid");
            parameter.setCustomParam("bizappid", bizAppId);
            String selectNodeId = map.get("nodeid").toString();
            parameter.setCustomParam("selectnodeid", selectNodeId);
            // isparent must be present as a Boolean in the dialog's custom params; a missing value
            // throws when it is unboxed.
            boolean isParent = (Boolean)this.getView().getFormShowParameter().getCustomParam("isparent");
            parameter.setCustomParam("isparent", isParent);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The chooser opens with this dialog's status and the originally selected node id, and
            // its choice returns through chooseParentUnit.
            parameter.setStatus(bsp.getStatus());
            parameter.setCloseCallBack(new CloseCallBack(this, "chooseParentUnit"));
            this.getView().showForm(parameter);
         }
      }

   }

   /**
    * When formid changes, the parameter-type field is shown and given its choices and a default,
    * except for widget, mobile bill, mobile user guide and print models, where it is hidden. When
    * formname changes, a blank name clears formid, and the permission is cleared in every case.
    */
   public void propertyChanged(PropertyChangedArgs e) {
      String propertyName = e.getProperty().getName();
      if ("formid".equalsIgnoreCase(propertyName)) {
         String id = (String)this.getModel().getValue("formid");
         if (StringUtils.isNotBlank(id)) {
            // The form row is read through the cache; an id with no row changes nothing.
            DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta", "modeltype,name");
            if (form != null) {
               String modelType = form.getString("modeltype");
               if (!"WidgetFormModel".equals(modelType) && !"MobileBillFormModel".equals(modelType) && !"MobUserGuideFormModel".equals(modelType) && !"PrintModel".equals(modelType)) {
                  this.getView().setVisible(Boolean.TRUE, new String[]{"parametertype"});
                  String defaultValue = this.setComboEdit(modelType);
                  this.getModel().setValue("parametertype", defaultValue);
               } else {
                  this.getView().setVisible(Boolean.FALSE, new String[]{"parametertype"});
               }
            }
         }
      } else if ("formname".equals(propertyName)) {
         String formName = (String)this.getModel().getValue("formname");
         if (StringUtils.isBlank(formName)) {
            this.getModel().setValue("formid", null);
         }

         this.getModel().setValue("permission", null);
      }

   }

   /**
    * Fills the parameter-type combo with the show-parameter types allowed for a model type and
    * returns the first choice as the default. Example: "BillFormModel" gives Bill and List and
    * returns "BillShowParameter". Any name starting with "ParameterFormModel_" is first reduced to
    * "ParameterFormModel". formType must not be null, because startsWith would throw.
    */
   private String setComboEdit(String formType) {
      if (formType.startsWith("ParameterFormModel_")) {
         formType = "ParameterFormModel";
      }

      ComboEdit modeltypeCombo = (ComboEdit)this.getView().getControl("parametertype");
      List<ComboItem> modleItem = new ArrayList();
      switch(formType) {
      case "DynamicFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单", "BizAppMenuPlugin_7", "bos-devportal-plugin", new Object[0])), "FormShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "BillFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "BizAppMenuPlugin_9", "bos-devportal-plugin", new Object[0])), "BillShowParameter"));
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", "bos-devportal-plugin", new Object[0])), "ListShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "BaseFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "BizAppMenuPlugin_10", "bos-devportal-plugin", new Object[0])), "BaseShowParameter"));
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", "bos-devportal-plugin", new Object[0])), "ListShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "ReportFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表", "BizAppMenuPlugin_11", "bos-devportal-plugin", new Object[0])), "ReportShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "QueryListModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", "bos-devportal-plugin", new Object[0])), "ListShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "BalanceModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "BizAppMenuPlugin_9", "bos-devportal-plugin", new Object[0])), "BillShowParameter"));
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", "bos-devportal-plugin", new Object[0])), "ListShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "LogBillFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "BizAppMenuPlugin_8", "bos-devportal-plugin", new Object[0])), "ListShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "MobileFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单", "BizAppMenuPlugin_13", "bos-devportal-plugin", new Object[0])), "MobileFormShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      case "ParameterFormModel":
         modleItem.add(new ComboItem(new LocaleString(ResManager.loadKDString("参数", "BizAppMenuPlugin_12", "bos-devportal-plugin", new Object[0])), "ParameterShowParameter"));
         modeltypeCombo.setComboItems(modleItem);
         break;
      // An unlisted model type leaves one empty item, and that item's value is returned.
      default:
         modleItem.add(new ComboItem(null, null));
         modeltypeCombo.setComboItems(modleItem);
      }

      return modleItem != null && modleItem.size() > 0 ? ((ComboItem)modleItem.get(0)).getValue() : null;
   }

   /**
    * Closes without return data, such as a cancelled picker, are ignored; otherwise the method
    * dispatches on the action id set in click.
    */
   public void closedCallBack(ClosedCallBackEvent event) {
      if (event.getReturnData() != null) {
         String callBackID = event.getActionId();
         IDataModel model = this.getModel();
         if ("formCallBack".equalsIgnoreCase(callBackID)) {
            // Only the first selected row is used, because the form picker is opened in
            // single-select mode. A blank menu name is filled with the form's name.
            ListSelectedRowCollection rt = (ListSelectedRowCollection)event.getReturnData();
            model.setValue("formname", rt.get(0).getName());
            model.setValue("formid", rt.get(0).getPrimaryKeyValue());
            String menuName = model.getValue("menuname").toString();
            if ("".equals(menuName) || StringUtils.isBlank(menuName)) {
               model.setValue("menuname", rt.get(0).getName());
            }
         } else {
            Map map;
            Vector vector;
            if ("vectorapCallBack".equalsIgnoreCase(callBackID)) {
               map = (Map)event.getReturnData();
               vector = (Vector)this.getControl("vectorap");
               // A blank selection resets the vector control to a fixed placeholder font class and
               // stores an empty value.
               if (StringUtils.isNotBlank((String)map.get("value"))) {
                  vector.setFontClass((String)map.get("value"));
                  this.getModel().setValue("vectorvalue", map.get("value"));
               } else {
                  vector.setFontClass("kdfont kdfont-tianjia");
                  this.getModel().setValue("vectorvalue", "");
               }
            } else {
               IImage icon;
               if ("shortcuticonCallBack".equalsIgnoreCase(callBackID)) {
                  map = (Map)event.getReturnData();
                  icon = (IImage)this.getControl("shortcuticon");
                  // A blank selection clears both the image url and the stored shortcut value.
                  if (StringUtils.isNotBlank((String)map.get("value"))) {
                     icon.setUrl((String)map.get("value"));
                     this.getModel().setValue("shortcutentrance", map.get("value"));
                  } else {
                     icon.setUrl("");
                     this.getModel().setValue("shortcutentrance", "");
                  }
               } else if ("parameterCallBack".equalsIgnoreCase(callBackID)) {
                  map = (Map)event.getReturnData();
                  Map ret = (Map)event.getReturnData();
                  if (ret != null) {
                     // The edited parameter map is stored as a JSON string, which confirm later
                     // saves as is.
                     String sRet = SerializationUtils.toJsonString(ret);
                     this.getModel().setValue("parameter", sRet);
                  }
               } else if ("chooseParentUnit".equals(callBackID)) {
                  map = (Map)event.getReturnData();
                  if (map != null) {
                     String parentNodeId = this.getPageCache().get("parentnodeid");
                     String parentMenuId = (String)map.get("menuid");
                     this.getModel().setValue("parentmenuname", map.get("menuname"));
                     this.getModel().setValue("parentmenuid", parentMenuId);
                     String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
                     // The sequence is recalculated only when the chosen parent differs from the
                     // parent cached when the dialog opened. Example: if the chosen parent's
                     // children have sequences up to 4, the menu gets "5"; choosing the original
                     // parent keeps the current sequence.
                     if (!parentNodeId.equals(parentMenuId)) {
                        int seq = this.getMaxSeq(bizAppId, parentMenuId) + 1;
                        model.setValue("menuseq", String.valueOf(seq));
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Collects the labels of required fields that are empty (always the name, and the link url for
    * link menus), joins them with a comma, adds a closing phrase and shows one error. It returns
    * false when any field is missing.
    */
   private boolean checkNotNull() {
      boolean flag = true;
      StringBuffer msg = new StringBuffer();
      IDataModel model = this.getModel();
      // The name is read as a map of locale texts; a blank value or an empty map counts as
      // missing.
      Map<String, Object> name = (Map)model.getValue("menuname");
      if (StringUtils.isBlank(name) || name.isEmpty() || "".equals(name.toString())) {
         msg.append(ResManager.loadKDString("名称", "BizAppMenuPlugin_17", "bos-devportal-plugin", new Object[0]));
         flag = false;
      }

      String menuType = (String)model.getValue("menutype");
      if ("link".equalsIgnoreCase(menuType)) {
         Object linkUrl = model.getValue("linkurl");
         if (StringUtils.isBlank(linkUrl)) {
            if (StringUtils.isNotBlank(msg)) {
               msg.append("，");
            }

            flag = false;
            msg.append(ResManager.loadKDString("链接地址", "BizAppMenuPlugin_20", "bos-devportal-plugin", new Object[0]));
         }
      }

      msg.append(ResManager.loadKDString("为空，请填写。", "BizAppMenuPlugin_21", "bos-devportal-plugin", new Object[0]));

      if (!flag) {
         this.getView().showErrorNotification(msg.toString());
      }

      return flag;
   }

   /**
    * Returns the highest sequence among the children of parentNodeId, or 0 when it has none;
    * callers add 1. For the app root, children are menus whose parent is blank or an app id, and
    * ids ending with "#hpce" are left out. Example: root sequences 1 and 3 plus an "#hpce" menu at
    * 9 give 3.
    */
   private int getMaxSeq(String bizAppId, String parentNodeId) {
      int seq = 0;
      AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
      JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
      List<AppMenuElement> appMenus = appMetadata.getAppMenus();
      Iterator<AppMenuElement> menuIterator = appMenus.iterator();

      while(menuIterator.hasNext()) {
         AppMenuElement appMenu = menuIterator.next();
         String menuParentId = appMenu.getParentId();
         String menuId = appMenu.getId();
         int menuSeq;
         if (parentNodeId.equals(bizAppId)) {
            if (StringUtils.isBlank(menuParentId) || appIds.contains(menuParentId)) {
               menuSeq = appMenu.getSeq();
               if (!menuId.endsWith("#hpce")) {
                  seq = seq > menuSeq ? seq : menuSeq;
               }
            }
         } else if (parentNodeId.equals(menuParentId)) {
            menuSeq = appMenu.getSeq();
            seq = seq > menuSeq ? seq : menuSeq;
         }
      }

      return seq;
   }

   /**
    * Records an app-menu save entry for the app through MetadataLogService, under a new global id.
    * Any exception is only logged at info level, so a failed log never breaks the save that has
    * already happened.
    */
   private static void writeLog(String appId) {
      try {
         long logId = DB.genGlobalLongId();
         MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
         logService.addAppMetaLog(appId, MetaLogType.AppMenuSave.getValue(), logId, MetaType.App.getValue());
      } catch (Exception e) {
         logger.info(e.getMessage());
      }

   }
}
