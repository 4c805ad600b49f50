/*
 * Backs a dialog that lists the combo items passed in the "comboProp" parameter so the user can
 * pick one. afterCreateNewData fills the EntryEntity grid. OK, or a row double-click, returns the
 * focused row's caption and value to the parent as a serialized CRFormula and closes the dialog.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ComboItemsSelectPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener  {

	String entryKey = "EntryEntity";
	@Override
	public void initialize() {
		addClickListeners(new String[] { "btnok" });
		EntryGrid entryGrid =  getView().getControl("EntryEntity");
		entryGrid.addRowClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Object value = getView().getFormShowParameter().getCustomParams().get("comboProp");
		// Anything other than a List gives an empty list, and no rows are created.
		List<Map<String, Object>> items = value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
		if(items != null && items.size() > 0) {
			IDataModel model = this.getModel();
			int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
			int i = 0;
			for(Map<String , Object> item : items) {
				model.setValue("FImageKey", item.get("ImageKey"), rowIndexs[i]);
				// Captions are read from the "Name" key of each item map.
				model.setValue("FCaption", item.get("Name"), rowIndexs[i]);
				model.setValue("FValue", item.get("Value"), rowIndexs[i]);
                i++;
			}
		}
        this.getPageCache().put("value", SerializationUtils.toJsonString(items));
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		switch (key) {
		case "btnok":
			this.returnData();
			break;
		}
	}

	/**
	 * Reads the focused row, not the selected rows. The caption becomes the expression text and
	 * the value becomes the expression, and each one is left unset when null.
	 */
	private void returnData(){
		EntryGrid entryGrid =  getView().getControl("entryentity");
		int rowIndex = entryGrid.getEntryState().getFocusRow();
		Object fcaption = this.getModel().getValue("fcaption", rowIndex);
		Object fvalue = this.getModel().getValue("fvalue", rowIndex);
	    CRFormula formula = new CRFormula();
	    if (fcaption != null) {
	      formula.setExprTran(fcaption.toString());
	    }
	    if (fvalue != null)
	    {
	      formula.setExpression(fvalue.toString());
	    }
		getView().returnDataToParent(SerializationUtils.toJsonString(formula));
		getView().close();
	}
	
	/**
	 * The event's row is not read. returnData uses the grid's focus row, which the double-click
	 * has set.
	 */
	public void entryRowDoubleClick(RowClickEvent evt){
	    returnData();
		this.getView().close();
	}
	
}
