/*
 * Controls the rule list toolbar and deletion. beforeItemClick replaces the default new, view and
 * modify actions with the base class's own show methods and cancels the default handling.
 * beforeDoOperation checks each row selected for deletion against the rule entity "bos_devp_rule".
 * It stops at the first rule that no longer exists or that belongs to another developer, and
 * cancels the delete for the whole selection.
 */
package kd.bos.newdevportal.domaindefine;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.isv.ISVService;

/**
 * 规则列表插件
 */
public class RulesListPlugin extends BaseListPlugin {

	private static final String BOS_DEVP_RULE = "bos_devp_rule";

	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	private static final String NEW = "new";

	private static final String VIEW = "view";

	private static final String MODIFY = "modify";

	/**
	 * The keys are checked one by one without else, and the operation key can equal only one
	 * constant, so at most one branch runs.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 新增
		if (NEW.equals(evt.getOperationKey())) {
			// Cancels the default new action, then opens the form through newShowParam.
			evt.setCancel(true);
			newShowParam();
		}
		if (VIEW.equals(evt.getOperationKey())) {
			// Opens the selected rule with the given status. The order of show and cancel makes no
			// difference here because both come from the same event.
			showBill(BillOperationStatus.VIEW, false);
			evt.setCancel(true);
		}
		if (MODIFY.equals(evt.getOperationKey())) {
			showBill(BillOperationStatus.EDIT, false);
			evt.setCancel(true);
		}
	}

	/**
	 * 删除时校验是否包含不存在或非当前开发商的规则
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The base logic runs first, and only Delete operations are checked further.
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			// 如果存在非当前开发商规则，禁止删除
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Every row's developer is compared with this current developer id.
			String currentIsv = ISVService.getISVInfo().getId();
			// Checks the rows in selection order. One bad row cancels the whole delete and ends
			// the loop, so only the first problem is reported.
			for (ListSelectedRow row : listSelectedData) {
				String number = row.getNumber();
				boolean exist = DomainDefineBasePlugin.isExist(BOS_DEVP_RULE, number);
				// A number that is no longer in bos_devp_rule usually means the list is out of
				// date, so the user is asked to refresh.
				if (!exist) {
					this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。", "RulesListPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
					args.setCancel(true);
					break;
				}
				String isv = DomainDefineBasePlugin.loadIsv(BOS_DEVP_RULE, number);
				// If the current developer id is null, this check is skipped and only the
				// existence check applies.
				if (currentIsv != null && !currentIsv.equals(isv)) {
					this.getView().showTipNotification(ResManager.loadKDString("包含非当前开发商规则，请确认后重试。", "RulesListPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
					args.setCancel(true);
					break;
				}
			}
		}
	}

}
