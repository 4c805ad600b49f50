/*
 * Shows a form's place among its related page metadata as a tree, and returns the developer-portal
 * position of the page the user picks. On creation, afterCreateNewData climbs from the "formid"
 * parameter to the topmost ancestor through getTopPageInfo. It then descends through
 * getAllChildrenPages to add every descendant of the starting form, and focuses the starting node.
 * Tree clicks store the node id in the page cache under "selectednode". The OK button reads that
 * id back in gotoSelectedPage, looks up the app and function group linked to that form, and hands
 * them to the parent view.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 业务层级
 */
public class BizHierarchyPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
		// 树添加监听
		TreeView tree = this.getView().getControl("tree");
		// Without this registration treeNodeClick never fires, no selection is cached, and OK only
		// closes the view.
		tree.addTreeNodeClickListener(this);
	}

	// 选中节点
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = evt.getNodeId().toString();
		// The page cache carries the selection from this request to the later OK click; each click
		// overwrites the previous value.
		this.getPageCache().put("selectednode", selectedNodeId);
	}

	// 确认点击事件
	public void click(EventObject evt) {
		String btnKey = ((Button) evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(btnKey)) {
			gotoSelectedPage();
		}
	}

	// 返回选中的页面
	private void gotoSelectedPage() {
		String selectedNodeId = this.getPageCache().get("selectednode");
		// Null means no node was clicked since the form opened, so the view closes and nothing is
		// returned.
		if (selectedNodeId == null) {
			this.getView().close();
			return;
		}

		// 定位树上的页面
		JSONObject positionMsg = new JSONObject();
		positionMsg.put("bizpageid", selectedNodeId);

		// 查询父级应用与功能分组
		QFilter q = new QFilter("form", QCP.equals, selectedNodeId);
		QFilter[] filters = new QFilter[] { q };
		// Rows of bos_devportal_unitrelform link a form to its app and function group. A form with
		// no such row cannot be located, so only a tip is shown, and the close at the end still
		// runs.
		boolean exists = QueryServiceHelper.exists("bos_devportal_unitrelform", filters);
		if (!exists) {// 不在开发者门户中
			this.getView()
					.showTipNotification(ResManager.loadKDString("该页面不在开发者门户中。", "BizHierarchyPlugin_0",
							"bos-devportal-plugin", new Object[]{}));
		} else {
			String selectFields = "id,bizapp,bizunit";
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_unitrelform",
					selectFields, filters);
			// If several rows match, each pass overwrites the same keys, so the last row returned
			// decides bizappid, bizunitid and bizcloudid.
			for (DynamicObject dynamicObject : dynamicObjects) {
				String bizAppId = dynamicObject.getString("bizapp");
				positionMsg.put("bizappid", bizAppId);
				positionMsg.put("bizunitid", dynamicObject.getString("bizunit"));
				AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
				positionMsg.put("bizcloudid", appMeta.getBizCloudID());
			}
			this.getView().returnDataToParent(positionMsg);
		}
		this.getView().close();
	}

	public void afterCreateNewData(EventObject evt) {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		TreeNode root = new TreeNode();
		// Returns the node for formId already hung under its ancestors, or root itself when formId
		// has no ancestor, so root is always the top of the built chain.
		TreeNode node = getTopPageInfo(formId, root);
		// Only the starting form's descendants are loaded; forms beside the ancestor chain are not
		// shown.
		getAllChildrenPages(node);
		TreeView tree = this.getView().getControl("tree");
		tree.addNode(root);
		tree.focusNode(node);
	}

	/**
	 * Depth-first: builds a closed child labelled "name(number)" for each cached form whose
	 * parentid is this node's id, and fills its subtree before attaching it. A node with a blank
	 * id, such as the empty node returned for an unknown form, gets no children.
	 */
	private void getAllChildrenPages(TreeNode node) {
		String formId = node.getId();
		if (StringUtils.isNotBlank(formId)) {
			QFilter filter = new QFilter("parentid", QCP.equals, formId);
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
					"id,name,number,modeltype", new QFilter[] { filter });
			for (Entry<Object, DynamicObject> entrySet : dynamicObjects.entrySet()) {
				DynamicObject dynamicObject = entrySet.getValue();
				String selectFormId = dynamicObject.getString("id");
				String formNumber = dynamicObject.getString("number");
				String formModeltype = dynamicObject.getString("modeltype");

				String formName = "";
				Object name = dynamicObject.get("name");
				// The name may come back as a localized value or a plain string; a blank result
				// falls back to reading full metadata.
				if (name instanceof OrmLocaleValue) {
					formName = ((OrmLocaleValue) name).toString();
				} else {
					formName = (String) name;
				}

				if (StringUtils.isBlank(formName)) {
					formName = getFormMetaName(selectFormId, formModeltype);
				}

				TreeNode childNode = new TreeNode();
				childNode.setId(selectFormId);
				childNode.setText(formName + "(" + formNumber + ")");
				childNode.setParentid(formId);
				childNode.setData(formNumber);
				childNode.setIsOpened(false);

				getAllChildrenPages(childNode);
				node.addChild(childNode);
			}
		}
	}

	/**
	 * A form that is its own entity (id equals basedatafield_id), a print model or a mobile bill
	 * hangs under its parentid; any other form hangs under its entity. Recursion ends at a blank
	 * parentid, whose fields are copied into root and root returned. Example: layout L on entity
	 * E, where E has no parent. getTopPageInfo(L) sees L≠E and recurses on E. That call copies E
	 * into root and returns it, so L becomes root's child and L is returned. A blank id or missing
	 * record yields an unattached empty node.
	 */
	private TreeNode getTopPageInfo(String formId, TreeNode root) {
		TreeNode node = new TreeNode();
		if (StringUtils.isNotBlank(formId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta",
					"name,number,parentid,basedatafield,modeltype");
			if (dynamicObject != null) {
				String formNumber = dynamicObject.getString("number");
				String formParentId = dynamicObject.getString("parentid_id");
				String formEntityId = dynamicObject.getString("basedatafield_id");
				String formModeltype = dynamicObject.getString("modeltype");

				String formName = "";
				Object name = dynamicObject.get("name");
				if (name instanceof OrmLocaleValue) {
					formName = ((OrmLocaleValue) name).toString();
				} else {
					formName = (String) name;
				}
				if (StringUtils.isBlank(formName)) {
					formName = getFormMetaName(formId, formModeltype);
				}

				node.setId(formId);
				node.setText(formName + "(" + formNumber + ")");
				node.setData(formNumber);
				// Nodes on the ancestor path are expanded so the starting form is visible when
				// focused.
				node.setIsOpened(true);

				if (formId.equals(formEntityId) || "PrintModel".equals(formModeltype)
						|| "MobileBillFormModel".equals(formModeltype)) {
					if (formParentId == null || formParentId.trim().length() == 0) {
						node.setParentid("");
						root.setId(node.getId());
						root.setParentid(node.getParentid());
						root.setText(node.getText());
						root.setData(node.getData());
						root.setIsOpened(node.getIsOpened());
						return root;
					} else {
						node.setParentid(formParentId);
						TreeNode parentRoot = getTopPageInfo(formParentId, root);
						parentRoot.addChild(node);
					}
				} else {
					node.setParentid(formEntityId);
					TreeNode parentRoot = getTopPageInfo(formEntityId, root);
					parentRoot.addChild(node);
				}
			}
		}
		return node;
	}

	/**
	 * Reached only when the bos_formmeta name is blank; print models are read as PrintMetadata,
	 * all others as FormMetadata, and the name's locale value is returned.
	 */
	private String getFormMetaName(String formId, String modelType) {
		String formName = "";
		if ("PrintModel".equals(modelType)) {// 打印模板单据
			PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
			formName = printMeta.getName().getLocaleValue();
		} else {
			FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
			formName = formMeta.getName().getLocaleValue();
		}
		return formName;
	}
}
