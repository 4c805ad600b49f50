package kd.bos.designer.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * 规则条件编辑的字段树：按编辑页面收到的上下文构建可插入表达式的字段树
 */
public interface IRuleTreeProcessor {

    /**
     * 构建字段树，节点标识即插入表达式的字段标识
     */
    TreeNode initTree(IFormView view);
}
