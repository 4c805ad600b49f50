package kd.bos.devportal.util;

/**
 * 新建布局的页面类型
 */
public enum LayoutPageType {
    /** 继承：基于原布局创建 */
    Inherit
}
