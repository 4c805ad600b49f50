package kd.bos.devportal.util;

import kd.bos.designer.dao.DesignerData;

/**
 * 开发平台的元数据工具：建模（空白、打印、原布局）、保存与编码/名称查重，沿用设计器的元数据读写 {@link DesignerData}。
 */
public class MetaDataUtil extends DesignerData {
}
