/*
 * Lets a rule designer pick leaf fields from a field tree and give each a display style (font
 * size, fore color and background color, for the field and for its value), kept as rows of the
 * entryentity grid. afterCreateNewData fills the grid from the fields already checked and their
 * saved styles. Tree checks, the delete and clear buttons and the search box then keep grid and
 * tree in step, with the checked ids mirrored in the page cache under checkNodes. Choosing
 * userdefine in any cell opens a modal dialog whose result closedCallBack writes back into that
 * row. getOutConfig turns the rows into the rule's JSON config, and checkConfigAndReturn rejects
 * an empty grid.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.exception.ErrorInfo;

public class DisplayStyleSetPlugin  extends BaseTreeFormPlugin implements IBizRuleEditor,SearchEnterListener{

	 static final String entryKey= "entryentity";
	 static final String clearAll= "clearall";
	 static final String deleteRow= "deleterow";
	 static final String fieldFontSize="fontSize";
	 static final String fieldFontColor="foreColor";
	 static final String fieldBackColor="backgroundColor";
	 static final String nameKey="namekey";
	 private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	 private static final String CONTEXT = "context";
	 private static final String BACKGROUND_COLOR = "BackgroundColor";
	 private static final String FORE_COLOR = "ForeColor";
	 private static final String CHECK_NODES="checkNodes";
	 private static final  String ROW_INDEX="rowIndex"; 
	 private static final String OLD_VALUE="oldValue"; 
	 /**
	  * True only while closedCallBack writes dialog results, so propertyChanged ignores those
	  * writes and never opens the dialog again.
	  */
	 private boolean isCallBack=false;
	 private static final String CONTROLID="controlKey";

	private static final String VALUE_FONTSIZE = "ValueFontSize";

	private static final String VALUE_FORECOLOR = "ValueForeColor";

	private static final String VALUE_BACKGROUNDCOLOR = "ValueBackgroundColor";

	private static final String FIELD_TREE = "fieldTree";
	 
	 
	    /**
	     * Shows the grid's row count, not the tree's check count, and is called after each change
	     * to the rows.
	     */
	    private void showSelectedCount() {
	        int count = this.getModel().getEntryRowCount(entryKey);
	        Label countLabel = (Label) this.getControl("selectedcount");
	        countLabel.setText(String.format(ResManager.loadKDString("已选（%d）项",
	        "DisplayStyleSetPlugin_6", "bos-designer-plugin", new Object[0]), count));
	        
	    }
	    @Override
	    public void initialize() {
	        super.initialize();
	        // Both buttons are handled in click, and Enter in the search box goes to search.
	        this.addClickListeners(new String[]{clearAll ,deleteRow});
	        Search searchEdit = (Search) this.getControl("searchap");
	        searchEdit.addEnterListener(this);
	    }
	    @SuppressWarnings("unchecked")
		@Override
	    public void afterCreateNewData(EventObject e) {
	        super.afterCreateNewData(e);
	        List<Map<String,Object>> formContext =(List<Map<String,Object>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
	        // Cached as JSON here, while propertyChanged forwards the raw custom param itself to
	        // the dialog.
	        this.getPageCache().put(CONTEXT, SerializationUtils.toJsonString(formContext));
	        String serviceTypeId=(String)this.getView().getFormShowParameter().getCustomParams().get("serviceTypeId");
	        String fromTag =(String)this.getView().getFormShowParameter().getCustomParam("fromTag");
	        // When opened from a list trigger, the three value-style columns are hidden, though
	        // their values are still read and written.
	        if(RuleTriggerContainer.List.toString().equals(fromTag)){
		        this.getView().setVisible(false, new String[]{"valuefontsize","valueforecolor","valuebackgroundcolor"});
	        }
	        // The context list must hold at least one map; the Key of its first map names the
	        // bill's own node, which never becomes a row.
	        String billKey=(String)formContext.get(0).get("Key");
	        this.getPageCache().put("billKey", billKey);
	        IDataModel model = this.getModel();
	        // The grid is rebuilt from scratch, so rows never pile up on top of earlier ones.
	        model.deleteEntryData(entryKey);
	        List<ComboItem> bgCombolist=new ArrayList<>();
	        List<ComboItem> bcCombolist=new ArrayList<>();
	        List<ComboItem> vbgCombolist=new ArrayList<>();
	        List<ComboItem> vfcCombolist=new ArrayList<>();
	        // One row per checked id that resolves to a leaf node; parent nodes and the bill node
	        // are skipped. For example, checked ids [bill, groupA, fieldX], where groupA has
	        // children, yield one row, for fieldX.
	        for (String key : checkNodeIds) {
                TreeNode node = root.getTreeNode(key, 16);
                if (node != null && (node.getChildren() == null || node.getChildren().isEmpty()) && !node.getId().equals(billKey)) {
                    int row = model.createNewEntryRow(entryKey);
                    model.setValue(CONTROLID, node.getId(), row);
                    model.setValue(nameKey, node.getText(), row);
                    // Each saved style whose Id matches the node fills the row, and a later match
                    // overwrites an earlier one. Each match's colors are also queued as combo
                    // items so that a saved custom color is a selectable value.
                    for (Map<String, Object> map : listMap) {
                        if (node.getId().equals(map.get("Id"))){
                        	bgCombolist.add(new ComboItem(new LocaleString((String)map.get(BACKGROUND_COLOR)),(String)map.get(BACKGROUND_COLOR)));
                        	bcCombolist.add(new ComboItem(new LocaleString((String)map.get(FORE_COLOR)),(String)map.get(FORE_COLOR)));
                        	
                        	vbgCombolist.add(new ComboItem(new LocaleString((String)map.get("ValueBackgroundColor")),(String)map.get("ValueBackgroundColor")));
                        	vfcCombolist.add(new ComboItem(new LocaleString((String)map.get("ValueForeColor")),(String)map.get("ValueForeColor")));
                        
                        	model.setValue(fieldFontSize, map.get("FontSize"), row);
                            model.setValue(fieldFontColor, map.get(FORE_COLOR), row);
                            model.setValue(fieldBackColor, map.get(BACKGROUND_COLOR), row);
                            model.setValue(VALUE_FONTSIZE, map.get(VALUE_FONTSIZE), row);
                            model.setValue(VALUE_FORECOLOR, map.get(VALUE_FORECOLOR), row);
                            model.setValue(VALUE_BACKGROUNDCOLOR, map.get(VALUE_BACKGROUNDCOLOR), row);
                        }                    
                    }
                    // Combo items are applied once per row, after every match for this node has
                    // been collected. Each apply replaces the column's whole list, so the lists
                    // keep the colors of every earlier row too.
                    resetComboItems(fieldBackColor, bgCombolist);
                    resetComboItems(fieldFontColor, bcCombolist);
                    resetComboItems(VALUE_BACKGROUNDCOLOR, vbgCombolist);
                    resetComboItems(VALUE_FORECOLOR, vfcCombolist);
                }
            }
	        // serviceTypeId must be non-null here. The count label is refreshed only for Set and
	        // ClientSet service types.
	        if(serviceTypeId.startsWith("Set") || serviceTypeId.startsWith("ClientSet"))
	        	showSelectedCount();
	    }
	    @SuppressWarnings("unchecked")
		@Override
	    public void click(EventObject evt) {
	        String keyClick = ((Control) evt.getSource()).getKey();

	        List<String> list=new ArrayList<>();
	        if (deleteRow.equals(keyClick)) {
	               AbstractGrid abstractGrid = (AbstractGrid) this.getControl(entryKey);
	               // Selected rows come from the grid's entry state, so only rows the user marked
	               // are deleted.
	               int[] currIndex = abstractGrid.getEntryState().getSelectedRows();
	               if (currIndex.length == 0) {
	                   this.getView().showTipNotification(ResManager.loadKDString(
	                   "请选择要删除的字段行。", "DisplayStyleSetPlugin_2", "bos-designer-plugin", new Object[0]));
	                   return;
	               }
	               List<String> rowsKey= new ArrayList<>(10);
	               // Control keys are read before the rows are deleted, while the indexes still
	               // point at the selected rows.
	               for (int i : currIndex) {
	            	   String key=(String)this.getModel().getValue(CONTROLID, i);
	            	   rowsKey.add(key);
	               }
	               TreeView treeView = (TreeView) this.getControl("treeviewap");
	               
	               // Unchecking the matching tree nodes and caching the new checked ids keeps the
	               // next treeNodeCheck diff in step with the grid.
	               treeView.uncheckNodes(rowsKey);
	               this.getModel().deleteEntryRows(entryKey, currIndex);
	               this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(treeView.getTreeState().getCheckedNodeIds()));
	           } else if (clearAll.equalsIgnoreCase(keyClick)) {
	               (this.getModel()).deleteEntryData(entryKey);
	               TreeView tree =(TreeView) this.getView().getControl("treeviewap");
	    		   List<String> selectedChecks = tree.getTreeState().getCheckedNodeIds();
	    		   tree.uncheckNodes(selectedChecks);
	               // Caches the empty list built above, since no node stays checked.
	               this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(list));
	           }
	        // Also reached for any other clicked key; an empty selection returns before this.
	        showSelectedCount();
	    }

	    /**
	     * Both checks and unchecks go through selectTreeNode, which compares the tree's checked
	     * ids with the cached ones.
	     */
	    public void treeNodeCheck(TreeNodeCheckEvent evt) {
	        this.selectTreeNode(evt.getChecked());
	    }
	    @SuppressWarnings("unchecked")
		private void selectTreeNode(boolean select) {
	    	// Needs fieldTree and checkNodes already in the page cache; checkNodes holds the
	    	// checked ids as of the previous change.
	    	TreeNode root=SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
	    	TreeView tree =(TreeView) this.getView().getControl("treeviewap");
	 		List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
	 		List<String> checkNodes=(List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
	 		List<String> selList=new ArrayList<>();
	 		selList.addAll(currChecks);
	 		IDataModel model = this.getModel();
	        if (select) {
	            // selList becomes the current ids minus the previous ones, and rows are added only
	            // when the previous list is empty or shares an id with the current one. Example:
	            // previous [a, b], current [a, b, c] leaves [c], so one row is added for c if it
	            // is a leaf and not the bill node.
	            if (checkNodes.isEmpty() || selList.removeAll(checkNodes)) {
	            	currChecks.clear();
	            	currChecks=selList;
	                for (String id : currChecks) {
	                    TreeNode node = root.getTreeNode(id, 16);
	                    String billKey=(String) this.getPageCache().get("billKey");
	                    if (node != null && (node.getChildren() == null || node.getChildren().isEmpty()) && !node.getId().equals(billKey)) {
	                        int row = model.createNewEntryRow(entryKey);
	                        model.setValue(nameKey, node.getText(), row);
	                        model.setValue(CONTROLID, node.getId(), row);
	                    }
	                }
	            }
	        } else if (currChecks.isEmpty()||checkNodes.removeAll(currChecks)) {
	        	for(int i=0; i<checkNodes.size(); i++){
	        		TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
		            if(node!=null && node.getChildren()!=null && !node.getChildren().isEmpty()){//子节点和父节点都选中时，需要删除数据中选中的父节点
		            	checkNodes.remove(i);
		            }
	        	}
	            List<Integer> rows = new ArrayList<>();
	            // Row indexes are collected from last to first and then removed in one
	            // deleteEntryRows call.
	            for (int i = model.getEntryRowCount(entryKey) - 1; i >= 0; i--) {//for 循环值删除一个bug
	                String id =(String) this.getModel().getValue(CONTROLID, i);
	                if (checkNodes.contains(id)) {
	                    rows.add(i);
	                }
	            }
	            if(!rows.isEmpty()){
	            	model.deleteEntryRows(entryKey, rows.stream().mapToInt(h -> h).toArray());
	            }
	        }
	        // Re-caches the tree's checked ids so that the next call compares against this state.
	        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	        showSelectedCount();
	    }
	    
		/**
		 * Turns each grid row into one style map keyed Id, ForeColor, BackgroundColor, FontSize
		 * and the three Value keys, all read as strings. With no rows it shows a tip on the parent
		 * view and returns an empty list. _Type_ set to DisplayStyle is added only when
		 * serviceTypeId contains Field.
		 */
		public List<Map<String, Object>> entryRows(String serviceTypeId){
			List<Map<String, Object>> list=new ArrayList<>();
	        int count = this.getModel().getEntryRowCount(entryKey);
	        if (count < 1) {
	            this.getView().getParentView().showTipNotification(ResManager.loadKDString("请至少填一行数据。", "DisplayStyleSetPlugin_3", "bos-designer-plugin", new Object[0]));
	        } else {
	            for(int i = 0; i < count; ++i) {
	                Map<String, Object> map =new HashMap<>();
	                String id =(String) this.getModel().getValue(CONTROLID, i);
	                String fontSize =(String) this.getModel().getValue(fieldFontSize, i);
	                String foreColor =(String) this.getModel().getValue(fieldFontColor, i);
	                String backColor =(String) this.getModel().getValue(fieldBackColor, i);
	                String valueFontSize =(String) this.getModel().getValue(VALUE_FONTSIZE, i);
	                String valueForeColor =(String) this.getModel().getValue(VALUE_FORECOLOR, i);
	                String valueBackgroundColor =(String) this.getModel().getValue(VALUE_BACKGROUNDCOLOR, i);
	                if(serviceTypeId.contains("Field"))
	                map.put("_Type_", "DisplayStyle");
	                map.put("Id", id);
	                map.put(BACKGROUND_COLOR, backColor);
	                map.put(FORE_COLOR, foreColor);
	                map.put("FontSize", fontSize);
	                map.put("ValueBackgroundColor", valueBackgroundColor);
	                map.put("ValueForeColor", valueForeColor);
	                map.put("ValueFontSize", valueFontSize);
	                list.add(map);
	            }
	           
	        }
	        return list;
		}

		@SuppressWarnings("unchecked")
		private void resetComboItems(String key, List<ComboItem> combolist) {
			ComboProp comboProp = (ComboProp) this.getModel().getProperty(key);
			List<ValueMapItem> items = comboProp.getComboItems();
			ComboEdit comboEdit = (ComboEdit) this.getControl(key);
			List<ComboItem> newCombolist = new ArrayList<>();
			
			items.forEach((obj) -> {
				ComboItem comboItem = new ComboItem(obj.getName(), obj.getValue());
				newCombolist.add(comboItem);
			});
			
			combolist.forEach(obj -> {
				if (newCombolist.contains(new ComboItem(new LocaleString(""), obj.getValue()))){
					return;
				}
				ComboItem comboItem = new ComboItem(obj.getCaption(),obj.getValue());
				newCombolist.add(comboItem);
			});
			comboEdit.setComboItems(newCombolist);
		}
		
		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			// Only the first entry of the change set is examined.
			String newValue=(String)e.getChangeSet()[0].getNewValue();

			// Any property whose new value is userdefine opens the format dialog for that row,
			// unless closedCallBack is writing values at the time.
			if(!isCallBack  && "userdefine".equals(newValue)){
				int rowIndex=e.getChangeSet()[0].getRowIndex();
				if("null".equals(newValue)){
					return;
				}
				FormShowParameter formShowParameter = new FormShowParameter();
		        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		        formShowParameter.getOpenStyle().setTargetKey("formrulepanel");;
		        formShowParameter.setFormId("ide_displayformate");
		        Map<String, Object> customParams =this.getView().getFormShowParameter().getCustomParams();
		        // The comfirm callback returns the dialog's result to closedCallBack.
		        formShowParameter.setCloseCallBack(new CloseCallBack(this,"comfirm"));
		        formShowParameter.setCustomParam(CONTEXT, customParams.get(CONTEXT));
		        formShowParameter.setCustomParam(ROW_INDEX, rowIndex);

		        // These are the initial font size and colors offered in the dialog.
		        formShowParameter.setCustomParam("fs", 12);
		        formShowParameter.setCustomParam("bc", "#FFFFFF");
		        formShowParameter.setCustomParam("fc", "#212121");
		        formShowParameter.setCustomParam("fromTag", this.getView().getFormShowParameter().getCustomParam("fromTag"));

				// The old value, row and property name are cached so that closedCallBack can undo
				// the userdefine choice if the dialog returns nothing.
				Map<String, Object> value=new HashMap<>();
				value.put(OLD_VALUE, e.getChangeSet()[0].getOldValue());
				value.put(ROW_INDEX, rowIndex);
				value.put("propName", e.getProperty().getName());
				this.getPageCache().put(OLD_VALUE, SerializationUtils.toJsonString(value));
		        this.getView().showForm(formShowParameter);

			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void closedCallBack(ClosedCallBackEvent e) {

			String retData=(String)e.getReturnData();
			// No return data means the dialog closed without a result, so the cell gets its old
			// value back, with a null old value mapped to an empty string. This relies on the
			// cached entry that propertyChanged wrote.
			if(retData == null){
				String value=this.getPageCache().get(OLD_VALUE);
				Map<String,Object> valMap=new HashMap<>();
				if(StringUtils.isNotBlank(value)){
					valMap=(Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
				}
                String oldValue=String.valueOf(valMap.get(OLD_VALUE));
                if("null".equals(oldValue)){
                	oldValue="";
                }
                String propName=String.valueOf(valMap.get("propName"));
                int index=(Integer)valMap.get(ROW_INDEX);

                this.getModel().setValue(propName, oldValue, index);
				return;
			}
			// Guards the setValue calls below from reopening the dialog through propertyChanged.
			this.isCallBack=true;
			Map<String,Object> map=(Map<String, Object>) SerializationUtils.fromJsonString(retData, Map.class);
			// rowIndex is removed first so that only style keys remain; the returned JSON must
			// carry it.
			int rowIndex=(int)map.remove(ROW_INDEX);

			
			// bc and fc set the field colors, vbc and vfc the value colors, and fs and vfs the
			// font sizes. Each color is first added as a combo item so the custom value is
			// selectable before setValue writes it; an absent key leaves that cell unchanged.
			if(map.get("bc") != null){
                List<ComboItem> bgCombolist=new ArrayList<>();
                bgCombolist.add(new ComboItem(new LocaleString(map.get("bc").toString()),map.get("bc").toString()));
				resetComboItems(fieldBackColor, bgCombolist);

				this.getModel().setValue(fieldBackColor, map.get("bc"),rowIndex);
			}
			if(map.get("fs") != null){
				this.getModel().setValue(fieldFontSize, map.get("fs"),rowIndex);
			}
			if(map.get("fc") != null){
				
                List<ComboItem> bcCombolist=new ArrayList<>();
                bcCombolist.add(new ComboItem(new LocaleString(map.get("fc").toString()),map.get("fc").toString()));
				resetComboItems(fieldFontColor, bcCombolist);

				this.getModel().setValue(fieldFontColor,map.get("fc"), rowIndex);
			}
			if(map.get("vbc") != null){

                List<ComboItem> bgCombolist=new ArrayList<>();
                bgCombolist.add(new ComboItem(new LocaleString(map.get("vbc").toString()),map.get("vbc").toString()));
				resetComboItems(VALUE_BACKGROUNDCOLOR, bgCombolist);

				this.getModel().setValue(VALUE_BACKGROUNDCOLOR, map.get("vbc"),rowIndex);
			}
			if(map.get("vfs") != null){
				this.getModel().setValue(VALUE_FONTSIZE, map.get("vfs"),rowIndex);
			}
			if(map.get("vfc") != null){
				
                List<ComboItem> bcCombolist=new ArrayList<>();
                bcCombolist.add(new ComboItem(new LocaleString(map.get("vfc").toString()),map.get("vfc").toString()));
				resetComboItems(VALUE_FORECOLOR, bcCombolist);

				this.getModel().setValue(VALUE_FORECOLOR,map.get("vfc"), rowIndex);
			}
			this.isCallBack=false;
			super.closedCallBack(e);
		}
		
		@Override
		public String getOutConfig() {
			// controlType 1 stores the rows under DisplayStyles and 2 under Controls; any other
			// value yields an empty object. The rows are serialized twice, so the value is itself
			// a JSON string, e.g. {"DisplayStyles":"[{\"Id\":\"f1\",...}]"}. controlType must be
			// present for the int cast.
			Map<String, Object> exp=new HashMap<>();
			List<Map<String,Object>> controlList=new ArrayList<>();
	        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String serviceTypeId=(String)customParams.get("serviceTypeId");
			int controlType=(int)this.getView().getFormShowParameter().getCustomParams().get("controlType");
			if(controlType==1){
				controlList=entryRows(serviceTypeId);
				exp.put("DisplayStyles", SerializationUtils.toJsonString(controlList));
			}else if(controlType==2){
				controlList=entryRows(serviceTypeId);
				exp.put("Controls", SerializationUtils.toJsonString(controlList));
			}
			return SerializationUtils.toJsonString(exp);
		}
		
		@Override
		public CheckResultInfo checkConfigAndReturn(){
			// Valid unless the grid has no rows; unlike entryRows, the message goes into the
			// result instead of a tip.
			CheckResultInfo resultInfo = new CheckResultInfo(true);
			int count = this.getModel().getEntryRowCount(entryKey);
	        if (count < 1) {
	        	resultInfo.setSuccess(false);
	        	resultInfo.setInfo(new ErrorInfo(ResManager.loadKDString("请至少填一行数据。", "DisplayStyleSetPlugin_3", "bos-designer-plugin", new Object[0])));
	        }
			return resultInfo;
		}
		
		@Override
		public void search(SearchEnterEvent evt) {
			// Rebuilds the field tree from the page cache and lets FieldTreeSearchUtil find and
			// focus the next match.
			String searchText = evt.getText();
			TreeNode rootNode=SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
			FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
		}

}
