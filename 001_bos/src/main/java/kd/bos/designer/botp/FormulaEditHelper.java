/*
 * Edits a formula text field at a cursor position kept per field in the page cache under fieldKey
 * + "_cursorindex". insertExpression and backSpaceExpression both read the text and cursor,
 * rewrite the model value, and then move the cursor through setCursorIndex. setCursorIndex updates
 * the cache and, when a client proxy exists, the cursor on the front end.
 */
package kd.bos.designer.botp;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 公式编辑：在表达式文本框的光标处插入文本、退格、设置光标位置。
 * 光标位置按文本框记在页面缓存中（未记录时在文本末尾），并同步到前端。
 */
public class FormulaEditHelper {

    private static final String CURSOR_SUFFIX = "_cursorindex";

    private FormulaEditHelper() {
    }

    /**
     * 在光标处插入文本，光标移到插入文本之后
     *
     * @param view 视图
     * @param sourceKey 触发插入的控件标识
     * @param fieldKey 表达式文本框标识
     * @param text 插入的文本
     */
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String expression = getText(view, fieldKey);
        int cursor = getCursorIndex(view, fieldKey, expression);
        // A null text inserts nothing but still moves the cursor to the clamped position.
        String inserted = text == null ? "" : text;
        // With text "a+b", a cursor of 1 and insert "*", the field becomes "a*+b" and the cursor
        // moves to 2.
        view.getModel().setValue(fieldKey, expression.substring(0, cursor) + inserted + expression.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + inserted.length());
    }

    /**
     * 删除光标前的一个字符
     */
    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String expression = getText(view, fieldKey);
        int cursor = getCursorIndex(view, fieldKey, expression);
        // At position 0 there is nothing before the cursor, so nothing changes.
        if (cursor <= 0) {
            return;
        }
        view.getModel().setValue(fieldKey, expression.substring(0, cursor - 1) + expression.substring(cursor));
        setCursorIndex(view, fieldKey, cursor - 1);
    }

    /**
     * 设置文本框的光标位置
     */
    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        // The cache is what later edits read, so it must be updated even when no client proxy is
        // available.
        view.getPageCache().put(fieldKey + CURSOR_SUFFIX, String.valueOf(index));
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.invokeControlMethod(fieldKey, "setCursorIndex", index);
        }
    }

    private static String getText(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int getCursorIndex(IFormView view, String fieldKey, String expression) {
        IPageCache cache = view.getPageCache();
        String index = cache.get(fieldKey + CURSOR_SUFFIX);
        // Without a recorded cursor, edits happen at the end of the text.
        if (index == null) {
            return expression.length();
        }
        int cursor = Integer.parseInt(index);
        // A stale cursor is clamped into range: a cached 10 on "a+b" becomes 3, and a negative
        // value becomes 0.
        return Math.max(0, Math.min(cursor, expression.length()));
    }
}
