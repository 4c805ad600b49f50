/*
 * Dialog that edits an entity's business-control switches as checkbox fields. afterCreateNewData
 * fills the fields from the incoming value, which is a map or its JSON. afterBindData then
 * disables switches that the extensibility rules lock, based on the parent entity's settings.
 * Clicking btnok packs the fields back into a map tagged with _Type_, adds a converted alias, and
 * returns both to the parent along with the itemId, metaType and propertyName it was opened with.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.alias.BusinessControlConvert;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class BusinessControlEditPlugin extends AbstractFormPlugin {
	private static final String BILL_TYPE = "billtype";
	private static final String VOUCHER = "voucher";
	private static final String ENABLE_IMPORT = "EnableImport";
	private static final String IS_QING_ANALYSIS = "IsQingAnalysis";
	private static final Log LOG = LogFactory.getLog(BusinessControlEditPlugin.class);

	@Override
	public void initialize() {
		addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Boolean> businessControls = null;
		Object value = getView().getFormShowParameter().getCustomParams().get("value");

		if (StringUtils.isBlank(value)) {
			return;
		}
		businessControls = ((value instanceof Map)) ? (Map) value
				: (Map) SerializationUtils.fromJsonString((String) value, Map.class);

		if ((businessControls == null) || (businessControls.isEmpty())) {
			return;
		}

		getModel().setValue("codenumber", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("CodeNumber"))));

		getModel().setValue("billtype", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("BillType"))));

		getModel().setValue("workflow", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("WorkFlow"))));

		getModel().setValue("botp", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("BOTP"))));

		getModel().setValue("voucher", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("Voucher"))));

		getModel().setValue("nosearchenabled",
				Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("NoSearchEnabled"))));

		// Example: a map without EnableImport sets enableimport to true, while EnableImport=false
		// sets it to false.
		getModel().setValue("enableimport",
				Boolean.valueOf(businessControls.get("EnableImport") == null ? true
						: Boolean.TRUE.equals(businessControls.get("EnableImport"))));

		getModel().setValue("isqinganalysis",
				Boolean.valueOf(businessControls.get("IsQingAnalysis") == null ? true
						: Boolean.TRUE.equals(businessControls.get("IsQingAnalysis"))));

		getModel().setValue("isprint", Boolean.valueOf(Boolean.TRUE.equals(businessControls.get("IsPrint"))));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		lockNotEditableBizControl();
	}

	/**
	 * Reads the entity's metadata and lock type, then asks getBasePropIds for strings the lambda
	 * builds from BusinessControl objects, such as "billtype_true". Fields are disabled only under
	 * speciallock.
	 */
	private void lockNotEditableBizControl() {
		try {
			String entityId = (String) getView().getFormShowParameter().getCustomParam("itemId");

			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);

			ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
					entityMetadata.getModelType(), entityId, "BusinessControl");
			Set<String> businessControl = ExtensibleDao.getBasePropIds(getPageCache(), MetaCategory.Entity, entityId,
					entityMetadata.getParentId(), "BusinessControl", false, o -> {
						// The workflow switch has no entry here, so it is never disabled by this
						// method.
						Set<String> strings = new HashSet(8);
						strings.add(String.format("%1$s_%2$s", new Object[] { "billtype",
								String.valueOf(((BusinessControl) o).isBillType()) }));
						strings.add(String.format("%1$s_%2$s",
								new Object[] { "botp", String.valueOf(((BusinessControl) o).isBotp()) }));
						strings.add(String.format("%1$s_%2$s", new Object[] { "nosearchenabled",
								String.valueOf(((BusinessControl) o).isNoSearchEnabled()) }));
						strings.add(String.format("%1$s_%2$s", new Object[] { "isqinganalysis",
								String.valueOf(((BusinessControl) o).isQingAnalysis()) }));
						strings.add(String.format("%1$s_%2$s", new Object[] { "codenumber",
								String.valueOf(((BusinessControl) o).isCodeNumber()) }));
						strings.add(String.format("%1$s_%2$s",
								new Object[] { "voucher", String.valueOf(((BusinessControl) o).isVoucher()) }));
						strings.add(String.format("%1$s_%2$s", new Object[] { "enableimport",
								String.valueOf(((BusinessControl) o).isEnableImport()) }));
						strings.add(String
								.format("%1$s_%2$s", new Object[] { "isprint", String.valueOf(((BusinessControl) o).isIsprint()) }));

						return strings;
					});
			if (ExtLockTypeEnum.speciallock.equals(lockType)) {
				// Each entry containing "true" disables the field named before the underscore.
				// Example: "botp_true" disables botp, while "botp_false" leaves it editable.
				for (String bc : businessControl) {
					if (bc.contains("true")) {
						getView().setEnable(Boolean.FALSE, new String[] { bc.split("_")[0] });
					}
				}
			}
		} catch (Exception e) {
			LOG.info("获取业务对象可扩展性报错：" + e);
		}
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("btnok".equalsIgnoreCase(btn.getKey())) {
			Map<String, Object> para = new HashMap();
			para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
			para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
			para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
			para.put("value", getBusinessControls());

			String alias = (String) new BusinessControlConvert().convert(getBusinessControls());
			para.put("alias", alias);
			getView().returnDataToParent(para);
			getView().close();
		}
	}

	/**
	 * The keys mirror those read in afterCreateNewData, so reopening the dialog with this map
	 * restores each switch. _Type_ marks the map as a BusinessControl, and the values are whatever
	 * the model holds for each checkbox.
	 */
	private Map<String, Object> getBusinessControls() {
		Map<String, Object> businessControls = new HashMap();
		IDataModel model = getModel();
		businessControls.put("_Type_", "BusinessControl");

		businessControls.put("CodeNumber", model.getValue("codenumber"));

		businessControls.put("BillType", model.getValue("billtype"));

		businessControls.put("WorkFlow", model.getValue("workflow"));

		businessControls.put("BOTP", model.getValue("botp"));

		businessControls.put("Voucher",model.getValue("voucher"));

		businessControls.put("NoSearchEnabled", model.getValue("nosearchenabled"));

		businessControls.put("IsQingAnalysis", model.getValue("isqinganalysis"));

		businessControls.put("EnableImport", model.getValue("enableimport"));

		businessControls.put("IsPrint", model.getValue("isprint"));

		return businessControls;
	}
}
