/*
 * Extends the platform tree node with two plain fields, an integer service type and a string type,
 * each read and written through its own getter and setter.
 */
package kd.bos.newdevportal.util;

import kd.bos.entity.tree.TreeNode;

/**
 * 规则导航树的节点：在树节点上记下该节点的规则服务类型（单据、单据体、列表等）和节点类型（控件类型）
 */
public class RuleNavTreeNode extends TreeNode {

    private int serviceType;
    private String type;

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
