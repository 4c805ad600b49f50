/*
 * Lists the operation business rule types available for the current application and entity, and
 * returns the one the user picks to the parent form. afterCreateNewData resolves the app number
 * and entity number, filters the loaded rule types with them, and writes one row per type that is
 * neither disabled nor forbidden at design time. afterBindData then selects the row whose id
 * matches the "RuleTypeId" parameter. OK, or a double click on the grid, builds an OpBizRuleType
 * from the focused row and returns it.
 */
package kd.bos.designer.property.opbizrule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 操作/列表选择规则插件
 */
public class OpBizRuleSelectListPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRYKEY = "EntryEntity";
    private static final String BTN_OK = "btnok";
    private static final String F_ACTION_ID = "factionid";

    /**
     * Cached after the first successful lookup; an empty metadata result is not cached, so the
     * lookup is repeated on the next call.
     */
    private EntityMetadata entityMetadata;

    private EntityMetadata getBillEntityMetadata(){
        if(entityMetadata == null) {
            PropertyEditHelper editHelper = new PropertyEditHelper();
            List<Map<String, Object>> metaMap = editHelper.getEntityMeta(this.getView());
            if (metaMap == null || metaMap.isEmpty()) {
                return null;
            }
            entityMetadata = EntityMetadataUtil.getEntityMetadata(metaMap);
        }
        return entityMetadata;
    }

    private String getBizAppId(){
        PropertyEditHelper editHelper = new PropertyEditHelper();
        return editHelper.getBizAppId(this.getView());
    }

    /**
     * Prefers the master application's number: the query joins the app to its master and falls
     * back to the app's own number when the master number is blank. Without a bizAppId it uses
     * getNumber instead, and it returns null when the query finds no rows.
     */
    private String getBizAppMasterNumber(){
        String bizAppId = getBizAppId();
        if (StringUtils.isBlank(bizAppId)) {
            String number = getNumber();
            if (StringUtils.isBlank(number)) return null;
            return number;
        }
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] = new SqlParameter("FID", Types.VARCHAR, bizAppId);
        String sql = "select a.fid, a.fnumber, b.fid as fmasterid, b.fnumber as fmasternumber from t_meta_bizapp a left join t_meta_bizapp b on (a.fmasterid = b.fid) where a.fid = ? ";
        String appNumber = DB.query(DBRoute.meta, sql, sqlParas, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                String appnumber = null;
                String masternumber = null;
                // The loop keeps the values of the last row read.
                while (rs.next()) {
                    appnumber = rs.getString("fnumber");
                    masternumber = rs.getString("fmasternumber");
                }
                if (StringUtils.isBlank(masternumber)) return appnumber;
                return masternumber;
            }
        });
        return appNumber;
    }

    /**
     * Finds the app through the root page: a business object page supplies entityId as a custom
     * parameter, and a form design page supplies "id" from its page cache. Any other form leaves
     * id null; an app that is not found yields null.
     */
    private String getNumber(){
        //检查当前打开的页面
        String rootPageId = this.getView().getFormShowParameter().getRootPageId();
        IFormView view = getView().getView(rootPageId);

        String formId = view.getFormShowParameter().getFormId();
        String id = null;
        if ("bos_devpn_businessobj".equalsIgnoreCase(formId)) {
            id = (String) view.getFormShowParameter().getCustomParam("entityId");
        } else if ("bos_devpn_formdesign".equalsIgnoreCase(formId)) {
            id = (String) view.getPageCache().get("id");
        }
        DynamicObject bizApp = BizAppServiceHelp.getBizAppByFormID(id);
        return (bizApp == null) ? null : bizApp.getString("number");
    }

    /**
     * When the root entity has a master id that differs from its own id, the master's entity
     * number is returned; otherwise the root entity's own key is returned.
     */
    private String getEntityNumber(){
        EntityMetadata entityMetadata = getBillEntityMetadata();
        if (entityMetadata == null) return null;
        String id = entityMetadata.getRootEntity().getId();
        String masterId = MetadataDao.getMasterId(id);
        if (!StringUtils.isBlank(masterId) && !StringUtils.equals(id, masterId)) {
            return MetadataDao.getEntityNumberById(masterId);
        }
        return entityMetadata.getRootEntity().getKey();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {BTN_OK});
        EntryGrid grid = (EntryGrid) this.getControl(ENTRYKEY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String appNumber = getBizAppMasterNumber();
        String entityNumber = getEntityNumber();

        OpBizRuleTypes opBizRuleTypes =  OpBizRuleTypeLoader.load();
        // 根据应用编号,业务对象编号过滤合适的可用业务规则控件
        List<OpBizRuleType> types = opBizRuleTypes.filterRuleTypes(appNumber,
                entityNumber, null);
        if (types.size() > 0) {
            IDataModel model = this.getModel();
            // i counts only the rows actually created, so skipped types leave no gaps; for
            // example, types A (disabled) and B put B in row 0.
            int i = 0;
            for (OpBizRuleType type : types) {
                if (type.isDisable() || type.isDesignForbid()) {
                    continue;
                }
                model.createNewEntryRow(ENTRYKEY);
                model.setValue(F_ACTION_ID, type.getId(), i);
                model.setValue("fname", type.getName().getLocaleValue(), i);
                model.setValue("fdesc", type.getDesc().getLocaleValue(), i);
                model.setValue("fformid", type.getSettingFormId(), i);
                i++;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String ruleTypeId = (String) this.getView().getFormShowParameter().getCustomParam("RuleTypeId");
        int rows = this.getModel().getEntryRowCount(ENTRYKEY);
        for (int i = 0; i < rows; i++) {
            // A null RuleTypeId matches no row, so nothing is preselected.
            if (this.getModel().getValue(F_ACTION_ID, i).equals(ruleTypeId)) {
                EntryGrid grid = (EntryGrid) this.getControl(ENTRYKEY);
                grid.selectRows(new int[] {i}, i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equals(BTN_OK)) {
            this.returnData();
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Only double clicks coming from the EntryEntity grid return a result.
        if (ENTRYKEY.equalsIgnoreCase(((Control) evt.getSource()).getKey())) {
            this.returnData();
        }
    }

    private void returnData() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRYKEY);
        // A negative focus row means nothing is selected, and a tip is shown instead of returning.
        int rowKey = grid.getEntryState().getFocusRow();

        if (rowKey >= 0) {
            // A fresh OpBizRuleType is built from the four row values, so only id, name,
            // description and setting form id reach the parent.
            OpBizRuleType type = new OpBizRuleType();
            IDataModel model = this.getModel();
            type.setId((String) model.getValue(F_ACTION_ID, rowKey));
            type.setName(new LocaleString((String) model.getValue("fname", rowKey)));
            type.setDesc(new LocaleString((String) model.getValue("fdesc", rowKey)));
            type.setSettingFormId((String) model.getValue("fformid", rowKey));

            this.getView().returnDataToParent(type);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleSelectListPlugin_0", "bos-designer-plugin", new Object[0]));
        }

    }
}
