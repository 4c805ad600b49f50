/*
 * Manages the mapping entry grid of the field form: rows of type "R" get every operation-column
 * button hidden when the grid packages its data. The "removemap" operation asks for confirmation
 * only when the user holds a fixed permission item on "bos_devpn_field"; otherwise it shows a
 * message. A confirmed removal deletes the current entry row and then saves the whole form.
 */
package kd.bos.newdevportal.fields;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FieldsMapEditPlugin extends AbstractFormPlugin {
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	public static final String ENTRYENTITY = "entryentity";
	public static final String OPERATIONCOLUMNAP = "operationcolumnap";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		// The listener runs for each cell as rows are packaged for the client; only the
		// "operationcolumnap" column of rows whose type is "R" is affected.
		entryGrid.addPackageDataListener(evt -> {
			if (evt.getSource() instanceof OperationColumn) {
				if (OPERATIONCOLUMNAP.equals(((OperationColumn) evt.getSource()).getKey())) {
					List<OperationColItem> opItems = (List<OperationColItem>) evt.getFormatValue();
					String type = evt.getRowData().getString("type");
					if (type.equals("R")) {
						for (OperationColItem item : opItems) {
							item.setVisible(false);
						}
					}

				}
			}

		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if (operate.getOperateKey().equals("removemap")) {
			if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "devnew",
					"bos_devpn_field", "3E5RMX2WIXSO")) {
				this.getView().showConfirm(
						ResManager.loadKDString("是否删除该映射关系?", "FieldsMapEditPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("removemap", this));
			} else {
				this.getView().showMessage(ResManager.loadKDString("没有\"标准字段\"的“映射”权限，请添加权限后再试。",
						"FieldsMapEditPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (evt.getCallBackId().equals("removemap") && evt.getResult() == MessageBoxResult.Yes) {
			// Deletes whichever row is current in the grid, so the removal applies to the row
			// selected when removemap ran; the save persists the deletion at once.
			this.getModel().deleteEntryRow("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
			this.getView().invokeOperation("save");
		}
	}

}
