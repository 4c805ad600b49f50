/*
 * Builds the designer tree from which a query's fields are picked. It has a bill node for the main
 * entity and a "bill head" group. That group holds base-data field nodes, each expanded
 * recursively into the referenced entity's fields, and entry nodes, one per entry collection owned
 * directly by the entity. After these come nodes for each child query entity. Every field node
 * comes from one builder, which applies an optional type or property filter and, when dynamic text
 * is requested, wraps the dotted path in braces. buildFldTreeNodes removes the first query entity
 * from the parameter's list on each recursion, so a non-empty list ends holding only its last
 * element. A separate lookup resolves a selected field alias to its property.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.QueryEntity;

/**
 * 查询实体树解析Helper
 *
 */
public class QueryEntityParseHelper {

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized label built
	 * here.
	 */
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * 构建单据树节点list
	 */
	public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId, String val) {
		// The bill node's id is the main entity name plus val, while the head group and its id
		// node use the bare name, so val only distinguishes the root.
		MainEntityType mainType = parameter.getMainType();
		// 单据节点
		TreeNode billNode = new TreeNode("", mainType.getName() + val, mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		// 字段节点列表
		List<TreeNode> fldNodes = QueryEntityParseHelper.buildFldTreeNodes(parameter, isShowId);
		// Indexes the field nodes by id so that each one can later hang under the node whose id
		// equals its parent id.
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		// 单据节点分组：单据属性
		TreeNode entityNode = new TreeNode(mainType.getName(), mainType.getName() + "billhead",
				ResManager.loadKDString("单据头", "QueryEntityParseHelper_0", BOS_DESIGNER_PLUGIN));
		entityNode.setIsOpened(false);
		if (isShowId) {
			// The id node's id is "<entity name>.id", and it comes first in the head group, before
			// the reference and entry nodes.
			TreeNode idNode = new TreeNode(mainType.getName(), mainType.getName() + ".id", "id");
			entityNode.addChild(idNode);
		}
		// 分录字段列表
		List<TreeNode> entryNodes = QueryEntityParseHelper.buildEntryFldRefPropNodes(mainType, null, null, billNode,
				mainType.getName(), parameter.isDynamicText(), isShowId);

		// Null filters mean every eligible field is included here, not only matching ones.
		List<TreeNode> refNodes = QueryEntityParseHelper.buildBDFldRefPropNodes(mainType, null, null, billNode,
				mainType.getName(), parameter.isDynamicText(), isShowId);

		// 将基础资料字段节点与分录节点添加至单据头分组
		entityNode.addChildren(refNodes);
		// References come before entries, so the tree shows base-data fields above entry groups.
		entityNode.addChildren(entryNodes);
		billNode.addChild(entityNode);
		// 将字段节点指向对应的分组
		for (TreeNode node : fldNodes) {
			// A node whose parent id names no field node, such as a child query entity node whose
			// parent id is the first query entity's alias, is re-parented under the bill node. The
			// field nodes carrying that entity's alias as parent id then find it in nodeMap.
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 构建字段树节点列表
	 * 
	 * @return 字段树节点列表
	 */
	public static List<TreeNode> buildFldTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		parameter.getMainType();

		List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
		// With no query entity list the result is empty, and the bill node keeps only its head
		// group.
		if (parameter.getQueryEntityList() == null) {
			return nodes;
		}
		// Each call handles only the children of the list's first query entity; later entries are
		// reached through the recursion below.
		List<QueryEntityTreeNode> queryChildEntityList = parameter.getQueryEntityList().get(0).getChildList();
		if (queryChildEntityList != null) {
			for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
				// The child entity number must resolve to a main entity type, because the cast
				// assumes it.
				MainEntityType queryentityType = (MainEntityType) EntityMetadataCache
						.getDataEntityType(queryEntityTreeNode.getEntityNumber());
				// The parent id is the first query entity's alias and the id is the child's alias.
				// Field nodes built below use this id as their parent id, which is how
				// buildBillTreeNodes groups them.
				TreeNode queryentityNode = new TreeNode(parameter.getQueryEntityList().get(0).getEntityAlias(),
						queryEntityTreeNode.getEntityAlias(), queryentityType.getDisplayName().toString());
				entityFldNodes.add(queryentityNode);
				// 单据节点分组：单据属性
				TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
						queryEntityTreeNode.getEntityAlias() + "billhead",
						ResManager.loadKDString("单据头", "QueryEntityParseHelper_0", BOS_DESIGNER_PLUGIN));
				entityNode.setIsOpened(false);
				List<TreeNode> entryNodes = QueryEntityParseHelper.buildEntryFldRefPropNodes(queryentityType, null, null,
						queryentityNode, queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId);
				List<TreeNode> refNodes = QueryEntityParseHelper.buildBDFldRefPropNodes(queryentityType, null, null,
						queryentityNode, queryEntityTreeNode.getEntityAlias(), parameter.isDynamicText(), isShowId);
				// Unlike the bill head, the child's id node is not grouped; it sits flat beside
				// the reference and entry nodes with the child alias as parent.
				if (isShowId) {
					TreeNode idNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
							queryEntityTreeNode.getEntityAlias() + ".id", "id");
					entityFldNodes.add(idNode);
				}
				if (refNodes.size() > 0) {
					entityFldNodes.addAll(refNodes);
				}
				if (entryNodes.size() > 0) {
					entityFldNodes.addAll(entryNodes);
				}
			}
		}
		nodes.addAll(entityFldNodes);
		// 移除已处理的查询实体，递归处理剩余的查询实体
		if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
			parameter.getQueryEntityList().remove(0);
			List<TreeNode> nextNodes = buildFldTreeNodes(parameter, isShowId);
			nodes.addAll(nextNodes);
		}

		return nodes;
	}

	/**
	 * 构建基础资料字段的属性树节点列表,只获取符合matchedType或matchedProperty的字段属性。
	 * 
	 * @param bdType             基础资料字段类型
	 * @param matchedProperty    匹配的字段，匹配的字段为null，则获取全部的字段属性
	 * @param matchedClassType   匹配的字段类型，如果为null，则获取全部的字段类型
	 * @param bdFldNode          基础资料字段节点
	 * @param prefix             字段属性前缀
	 * @param isDynamicText      是否以动态表达式显示。
	 * @param isShowId
	 * 
	 * @return 基础资料字段的属性树节点列表
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId) {
		// 基础资料字段列表
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		// Skips anything that is not a field handle, system fields, fields without an alias, and
		// entry collections, which buildEntryFldRefPropNodes handles.
		for (IDataEntityProperty property : bdType.getFields().values()) {
			if (!(property instanceof IFieldHandle) || ((IFieldHandle) property).isSysField()
					|| StringUtils.isBlank(property.getAlias()) || property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = QueryEntityParseHelper.buildFldTreeNode(property, matchedProperty, matchedClassType,
					bdFldNode, prefix, isDynamicText);
			// A base-data field is kept even when it fails the filter, so that matching properties
			// of the referenced entity still have a parent node.
			if (property instanceof IBasedataField) {
				if (fldNode == null) {
					// 包括ID字段，为了设置表达式的时候容易赋值。
					fldNode = QueryEntityParseHelper.buildFldTreeNode(property, null, null, bdFldNode, prefix,
							isDynamicText);
				}

				IBasedataField bdProp2 = (IBasedataField) property;
				// The referenced type must be a main entity type; the cast assumes it.
				MainEntityType bdType2 = (MainEntityType) bdProp2.getComplexType();

				// 递归获取基础资料属性
				String prefix2 = prefix + "." + property.getName();
				// A base-data field whose complex type is null is dropped entirely, even if it
				// matched the filter.
				if (bdType2 != null) { // 当前实体存在
					// The prefix grows by one segment per level. With prefix "bill" and field
					// "customer", the children get ids like "bill.customer.name".
					List<TreeNode> refNodes2 = QueryEntityParseHelper.buildBDFldRefPropNodes(bdType2, matchedProperty,
							matchedClassType, fldNode, prefix2, isDynamicText, isShowId);
					if (refNodes2.size() > 0) {
						fldNode.addChildren(refNodes2);
					}
					refNodes.add(fldNode);
				}

			} else {
				// Plain fields are added only when they pass the filter.
				if (fldNode != null)
					refNodes.add(fldNode);
			}
		}

		return refNodes;
	}

	/**
	 * 构建分录属性的树节点列表,只获取符合matchedType或matchedProperty的字段属性
	 * 
	 * @param bdType             基础资料字段类型
	 * @param matchedProperty    匹配的字段
	 * @param matchedClassType   匹配的字段类型
	 * @param bdFldNode          基础资料字段树节点
	 * @param prefix             字段属性前缀
	 * @param isDynamicText      是否以动态表达式展示
	 * @param isShowId
	 * @return 分录属性的树节点列表
	 */
	private static List<TreeNode> buildEntryFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId) {
		// 分录节点列表
		List<TreeNode> refNodes = new ArrayList<TreeNode>();

		// Properties are read from the cached type looked up by name, not from the passed type, so
		// both must agree on the name.
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdType.getName());
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (property instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) property;
				// Only entries whose parent is this entity are listed, so an entry nested inside
				// another entry does not appear at this level.
				if (Objects.equals(entryProp.getParent().getName(), dataEntityType.getName())) {
					IDataEntityType entryEntitytype = entryProp.getItemType();
					DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
					// The entry group's id is prefix plus entry name, and its parent is the node
					// passed in as bdFldNode.
					TreeNode entityNode = new TreeNode(bdFldNode.getId(), prefix + "." + property.getName(),
							property.getDisplayName().toString());
					entityNode.setIsOpened(false);
					String prefixEntrty = prefix + "." + property.getName();
					for (IDataEntityProperty entryProperty : entryProperties) {
						String entryPropertyName = entryProperty.getName();
						// Because && binds tighter than ||, this skips id, seq, and only those
						// properties that end in "_id" and are also LongProp.
						if ("id".equals(entryPropertyName) || "seq".equals(entryPropertyName)
								|| entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp) {
							continue;
						}
						// Same eligibility rules as for header fields.
						if (!(entryProperty instanceof IFieldHandle) || ((IFieldHandle) entryProperty).isSysField()
								|| StringUtils.isBlank(entryProperty.getAlias()) || entryProperty instanceof EntryProp) {
							continue;
						}
						TreeNode fldNode = QueryEntityParseHelper.buildFldTreeNode(entryProperty, matchedProperty,
								matchedClassType, entityNode, prefixEntrty, isDynamicText);
						// Here a base-data field is attached only when its recursion produced
						// children, unlike the header case, which keeps it whenever the referenced
						// type exists.
						if (entryProperty instanceof IBasedataField) {
							if (fldNode == null) {
								// 包括ID字段，为了设置表达式的时候容易赋值。
								fldNode = QueryEntityParseHelper.buildFldTreeNode(entryProperty, null, null, entityNode,
										prefixEntrty, isDynamicText);
							}
							IBasedataField bdProp2 = (IBasedataField) entryProperty;
							MainEntityType bdType2 = (MainEntityType) bdProp2.getComplexType();

							// 递归获取基础资料属性
							String prefix2 = prefixEntrty + "." + entryProperty.getName();
							if (bdType2 != null) {
								List<TreeNode> refNodes2 = QueryEntityParseHelper.buildBDFldRefPropNodes(bdType2,
										matchedProperty, matchedClassType, fldNode, prefix2, isDynamicText, isShowId);
								if (refNodes2.size() > 0) {
									fldNode.addChildren(refNodes2);
									entityNode.addChild(fldNode);
								}
							}
						} else {
							if (fldNode != null)
								entityNode.addChild(fldNode);
						}
					}
					// The entry group is added even when no field passed, so an empty group can
					// appear.
					refNodes.add(entityNode);
				}
			}
		}

		return refNodes;
	}

	/**
	 * 构建字段树节点
	 * 
	 * @param fldProperty            字段属性
	 * @param matchedProperty        匹配的字段属性
	 * @param matchedClassType       匹配的字段属性类型
	 * @param parentNode             字段的父节点
	 * @param prefix                 字段前缀
	 * @param isDynamicText          是否解析成动态文本字段
	 * @return 字段树节点，如果不满足字段属性匹配，则返回null
	 */
	private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {

		TreeNode fldNode = null;
		// The filter is evaluated before the property is cast to DynamicProperty; a property of
		// another class fails at that cast.
		boolean isMatch = QueryEntityParseHelper.isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = (DynamicProperty) fldProperty;

		if (isMatch && prop != null) {

			// With prefix "bill.entry" and name "qty" the id is "bill.entry.qty", or
			// "{bill.entry.qty}" with dynamic text. A blank prefix gives just "qty".
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}
			// Falls back to the property name when there is no display name.
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			// 子节点
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}

		return fldNode;
	}

	/**
	 * 构建主键字段树节点
	 * 
	 * @param entityType         实体类型
	 * @param entityNode         实体
	 * @param entityFldNodes     字段节点列表
	 * @param parameter
	 */
	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			QueryEntityTreeBuildParameter parameter) {

		// For a main entity the key node uses an empty prefix, so its id is the bare key name.
		// Other entity types are prefixed with their entity name and also get a seq node when such
		// a property exists.
		if (entityType instanceof MainEntityType) {
			// ID使用根节点数据
			TreeNode idNode = QueryEntityParseHelper.buildFldTreeNode(entityType.getPrimaryKey(),
					parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "",
					parameter.isDynamicText());
			if (idNode != null) {
				// The label is filled from a localized pattern with the entity's display name,
				// replacing the property's own display text.
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "QueryEntityParseHelper_1", BOS_DESIGNER_PLUGIN),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}

		} else {

			TreeNode idNode = QueryEntityParseHelper.buildFldTreeNode(entityType.getPrimaryKey(),
					parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(),
					parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "QueryEntityParseHelper_1", BOS_DESIGNER_PLUGIN),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}

			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = QueryEntityParseHelper.buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), entityNode, entityType.getName(),
						parameter.isDynamicText());
				if (seqNode != null) {
					seqNode.setText(String.format(ResManager.loadKDString("%s.序号", "QueryEntityParseHelper_2", BOS_DESIGNER_PLUGIN),
							entityType.getDisplayName().toString()));
					entityFldNodes.add(seqNode);
				}
			}

		}
	}

	/**
	 * 判断 fldProperty 字段是否符合 matchedClassType 字段类型或 matchedProperty 字段
	 * 
	 * @param fldProperty        字段
	 * @param matchedProperty    匹配的字段
	 * @param matchedClassType   匹配的字段类型
	 * @return 是否符合条件
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType) {
		// 没有限制条件
		boolean isMatch = true;

		// A class filter rejects properties that are not instances of the given type.
		if (matchedClassType != null && !(matchedClassType.isInstance(fldProperty))) {

			isMatch = false;
		}
		// 只获取跟matchedType相同的字段，除此之外还添加了基础资料子表中与matchedProperty字段关联的 基础资料字段，用于设置基础资料表达式
		if (matchedProperty != null) {

			// Both filters must pass when both are given. A base-data matched property accepts
			// fields for which isFromSampleMaster holds; any other matched property accepts only
			// instances of its own runtime class.
			if (matchedProperty instanceof BasedataProp) {
				if (!((BasedataProp) matchedProperty).isFromSampleMaster(fldProperty)) {
					isMatch = false;
				}
			} else if (!matchedProperty.getClass().isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		return isMatch;
	}

	/**
	 * 获取实体字段属性
	 * 
	 * @param querySelectField  查询字段，字段名使用其getAlias()方法获取
	 * @param properties        实体属性集合
	 * @param rootEntiry
	 */
	public static IDataEntityProperty getFieldProperty(QuerySelectField querySelectField,
			DataEntityPropertyCollection properties, QueryEntity rootEntiry) {
		// The select field's alias is treated as the field path to resolve.
		String fieldName = querySelectField.getAlias();
		// A direct hit in the root properties wins before any dotted-path handling.
		IDataEntityProperty selectFieldProp = properties.get(fieldName);
		if (selectFieldProp != null) {
			return selectFieldProp;
		} else {
			String entityAlias = "";
			// Takes the text before the first dot, so "j1.customer.name" gives "j1"; an alias
			// without a dot returns null below.
			if (fieldName.indexOf('.') != -1) {
				entityAlias = fieldName.substring(0, fieldName.indexOf("."));
			}
			boolean hasAlias = false;
			String entityName = null;
			if (entityAlias != null && !"".equals(entityAlias)) {
				// The first join entity whose alias equals that prefix supplies the entity name to
				// search.
				for (JoinEntity joinEntity : rootEntiry.getJoinEntitys()) {
					if (entityAlias.equals(joinEntity.getAlias())) {
						hasAlias = true;
						entityName = joinEntity.getEntityName();
						break;
					}
				}

				if (hasAlias) {
					// 获取具体字段
					fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
					String[] fields = fieldName.split("\\.");
					if (fields.length == 1) {
						return EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
					} else {
						DynamicProperty dynProp = EntityMetadataCache.getDataEntityType(entityName)
								.getProperty(fields[0]);
						if (dynProp instanceof IBasedataField) {
							IBasedataField baseDataProp = (IBasedataField) dynProp;
							String entityId = baseDataProp.getBaseEntityId();
							if (entityId == null) {
								return null;
							}
							return EntityMetadataCache.getDataEntityType(entityId).getProperty(fields[1]);
						} else {
							return null;
						}
					}
				}
				// When the prefix is not a join alias, it may name an entry of the root entity,
				// and the rest of the path is looked up in the entry's item type.
				if (properties.get(entityAlias) instanceof EntryProp) {
					// 关联实体为分录子表
					EntryProp prop = (EntryProp) properties.get(entityAlias);
					IDataEntityType entyrType = prop.getDynamicCollectionItemPropertyType();
					DataEntityPropertyCollection entryProperties = entyrType.getProperties();
					fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
					return entryProperties.get(fieldName);
				} else {
					fieldName = fieldName.substring(querySelectField.getAlias().indexOf(".") + 1);
					// Otherwise the prefix is taken as a base-data field of the root, and the rest
					// is looked up on its complex type; a missing field gives null.
					IBasedataField entityProp = (IBasedataField) properties.get(entityAlias);
					return Objects.isNull(entityProp) ? null
							: ((DynamicObjectType) entityProp.getComplexType()).getProperty(fieldName);
				}
			}
			return null;
		}
	}

}
