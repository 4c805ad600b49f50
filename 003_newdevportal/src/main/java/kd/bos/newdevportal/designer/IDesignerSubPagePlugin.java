/*
 * Single entry point through which a tab plugin receives every designer tab event.
 */
package kd.bos.newdevportal.designer;

/**
 * 设计器页签（子页面）插件：接收主设计器发来的页签事件
 */
public interface IDesignerSubPagePlugin {

    void fireEvent(DesignerTabEvent e);
}
