/*
 * Builds a CellStyle that sets the foreground colour of one cell, found by field key and row,
 * falling back to grey when no colour is given.
 */
package kd.bos.newdevportal.app.original;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;

/**
 * 原生应用列表、详情的公共方法
 */
public class OriginalAppUtils {

    private OriginalAppUtils() {
    }

    /**
     * 单元格前景色样式，颜色为空时用灰色#999999
     */
    public static CellStyle genStyle(String key, int row, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(row);
        // isBlank covers null, empty and whitespace-only colours alike.
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? "#999999" : foreColor);
        return cellStyle;
    }
}
