/*
 * Lets the user pick or type a date formula expression, with a fixed set of preset formulas that
 * each carry a Markdown help text. initFunctions builds the presets and stores each one as JSON in
 * the page cache under its key. The list box shows the presets by name, and a click looks the key
 * up again to show the help and copy the formula into the result field. On open, the result starts
 * as the caller's "expr"; when that text equals a preset's formula, the matching item is activated
 * and clicked. OK returns the result under "expr", and reset puts the caller's value back.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DateFormulaSettings extends AbstractFormPlugin implements ListboxClickListener {

    private static final String BTN_CANCEL = "btncancel";

    private static final String BTN_OK = "btnok";

    private static final String MARKDOWN = "markdown";

    private static final String RESET = "reset";

    private static final String RESULT = "result";

    private static final String EXAMPLE_LIST = "examplelist";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // initFunctions has to run before trySelect, because it fills the page cache that the
        // click raised in trySelect reads.
        List<DateFormula> dateFormulas = initFunctions();
        doReset();
        Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
        exampleListBox.addItems(getExampleList(dateFormulas));
        // The help panel starts hidden and is shown again only through setMarkdown, once a preset
        // is chosen.
        this.getView().setVisible(false, MARKDOWN);
        trySelect(dateFormulas);
    }

    private void trySelect(List<DateFormula> dateFormulas) {
        // A missing "expr" is turned into text rather than null. A preset is selected only on an
        // exact text match with its formula, so a hand-edited formula selects nothing.
        String expr = Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("expr")).map(Object::toString).orElse("");
        Optional<DateFormula> first = dateFormulas.stream().filter(dateFormula -> expr.equals(dateFormula.getFormula())).findFirst();
        if (first.isPresent()) {
            Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
            exampleListBox.activeItem(first.get().getKey());
            // The item is highlighted, and then a click on it is raised with this plugin
            // registered as listener, so the result and the help follow the matching preset.
            exampleListBox.addListboxClickListener(this);
            exampleListBox.listboxClick(first.get().getKey());
        }
    }

    private List<ListboxItem> getExampleList(List<DateFormula> dateFormulas) {
        List<ListboxItem> result = new ArrayList<>(dateFormulas.size());
        for (DateFormula dateFormula : dateFormulas) {
            // Each item uses the preset key as its id, which is the page cache key that
            // listboxClick looks up.
            result.add(new ListboxItem(dateFormula.getKey(), dateFormula.getName()));
        }
        return result;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // OK returns the current result text, whether typed or taken from a preset, under "expr",
        // the same key the caller passes in.
        if (key.equals(BTN_OK)) {
            Map<String, Object> map = new HashMap<>();
            map.put("expr", this.getModel().getValue(RESULT));
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (key.equals(BTN_CANCEL)) {
            this.getView().close();
        } else if (key.equals(RESET)) {
            doReset();
        } else if (this.getPageCache().get(key) != null) {
            DateFormula dateFormula = SerializationUtils.fromJsonString(this.getPageCache().get(key), DateFormula.class);
            this.setMarkdown(dateFormula.getMarkdown());
            this.getModel().setValue(RESULT, dateFormula.getFormula());
        }
    }

    private List<DateFormula> initFunctions() {
        List<DateFormula> functionList = new ArrayList<>();
        // Each preset is built from a key, a display name, a formula and a help text. Keys must be
        // distinct, because the toMap below throws on a duplicate key.
        functionList.add(new DateFormula(
            "func_null",
            ResManager.loadKDString("空值", "DateFormulaSettings_0", BOS_DESIGNER_PLUGIN), "",
            ResManager.loadKDString("# 空值", "DateFormulaSettings_1", BOS_DESIGNER_PLUGIN)));
        // Each %n$s in the localized help texts is filled with a blank line "\r\n\r\n", so
        // headings and paragraphs render as separate Markdown blocks. Every format call passes as
        // many arguments as its highest placeholder index.
        functionList.add(new DateFormula(
            "func_timestamp",
            ResManager.loadKDString("具体时间", "DateFormulaSettings_2", BOS_DESIGNER_PLUGIN), "2020-01-01 08:00:00",
            String.format(
                ResManager.loadKDString("## 具体时间%1$s### 公式说明%2$s格式：`yyyy-MM-dd HH:mm:ss`%3$s### 例子%4$s2000-01-01 00:00:00%5$s2010-02-28 00:01:00%6$s2020-03-31 00:00:01",
                    "DateFormulaSettings_3", BOS_DESIGNER_PLUGIN), "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n",
                "\r\n\r\n", "\r\n\r\n")));
        functionList.add(new DateFormula(
            "func_currenttime",
            ResManager.loadKDString("当前时间", "DateFormulaSettings_4", BOS_DESIGNER_PLUGIN), "now()",
            String.format(
                ResManager
                    .loadKDString("## 当前时间%1$s### 公式说明%2$s返回当前时间，格式：`yyyy-MM-dd HH:mm:ss`%3$s", "DateFormulaSettings_5", BOS_DESIGNER_PLUGIN),
                "\r\n\r\n", "\r\n\r\n", "\r\n\r\n")));
        // left(dateAdd(now(),1),11) keeps the 11-character "yyyy-MM-dd " part of tomorrow's
        // midnight, and right(now(),8) appends the current "HH:mm:ss". At 14:30:00 on the 5th,
        // this gives the 6th at 14:30:00.
        functionList.add(new DateFormula(
            "func_after24hours",
            ResManager.loadKDString("24小时后", "DateFormulaSettings_6", BOS_DESIGNER_PLUGIN),
            "left(dateAdd(now(),1),11) + right(now(),8)",
            String.format(
                ResManager.loadKDString(
                    "## 24 小时后%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), 1)` 返回第二天 0 点%4$s`left(dateAdd(now(), 1), 11)` 截取第二天 0 点的 `“YYYY-MM-DD ”` 部分%5$s`right(now(), 8)` 截取 `“HH:MM:SS”`%6$s`left(dateAdd(now(), 1), 11) + right(now(), 8)` 表示 24 小时后%7$s### 例子%8$sleft(dateAdd(now(), -2), 11) + right(now(), 8) 表示 48 小时前%9$sleft(dateAdd(now(), -3), 11) + right(now(), 8) 表示 72 小时前%10$s",
                    "DateFormulaSettings_7", BOS_DESIGNER_PLUGIN),
                "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n")));
        functionList.add(new DateFormula(
            "func_yesterday0",
            ResManager.loadKDString("昨天0点", "DateFormulaSettings_8", BOS_DESIGNER_PLUGIN), "dateAdd(now(), -1)",
            String.format(ResManager.loadKDString(
                "## 昨天0点%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), -1)` 返回昨天 0 点%4$s### 例子%5$sdateAdd(now(), 1) 表示明天0点%6$sdateAdd(now(), 2) 表示后天0点",
                "DateFormulaSettings_9", BOS_DESIGNER_PLUGIN ), "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n",
                "\r\n\r\n", "\r\n\r\n")));

        // The same date prefix with a fixed "01:00:00" gives 01:00 tomorrow. The quotes are
        // escaped because the formula itself holds a string literal.
        functionList.add(new DateFormula(
            "func_tomorrow1",
            ResManager.loadKDString("明天1点", "DateFormulaSettings_10", BOS_DESIGNER_PLUGIN),
            "left(dateAdd(now(), 1), 11) + \"01:00:00\"",
            String.format(
                ResManager.loadKDString(
                    "## 明天1点%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`dateAdd(now(), 1)` 返回明天0点%4$s`left(dateAdd(now(), 1), 11)` 截取明天0点的 `YYYY-MM-DD ` 部分%5$sleft(dateAdd(now(), 1), 11) + \"01:00:00\" 表示明天1点%6$s### 例子%7$sleft(dateAdd(now(), -1), 11) + \"08:00:00\" 表示昨天8点%8$sleft(dateAdd(now(), 2), 11) + \"10:00:00\" 表示后天10点",
                    "DateFormulaSettings_11", BOS_DESIGNER_PLUGIN),
                "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n")));

        // Weekday counts Sunday as 0 through Saturday as 6, and 7 - weekday + 1 lands on next
        // week's Monday. On a Wednesday (3) it adds 5 days, and on a Sunday (0) it adds 8.
        functionList.add(new DateFormula(
            "func_nextmonday",
            ResManager.loadKDString("下周一", "DateFormulaSettings_12", BOS_DESIGNER_PLUGIN),
            "dateAdd(now(), 7 - weekday(now())+1)",
            String.format(
                ResManager.loadKDString(
                    "## 下周一%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`weekday(now())` 返回本周第几天（星期日为0，星期一为1，星期六为6）%4$s`dateAdd(now(), 7 - weekday(now()) + 1)` 返回下周一%5$s### 例子%6$sdateAdd(now(), 7 - weekday(now()) + 0) 表示下周日%7$sdateAdd(now(), 7 - weekday(now()) + 3) 表示下周三%8$sdateAdd(now(), 7 - weekday(now()) + 5) 表示下周五",
                    "DateFormulaSettings_13", BOS_DESIGNER_PLUGIN),
                "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n")));

        // 0 - weekday - 7 + 2 steps back to the Tuesday of the previous week. On a Wednesday (3)
        // the offset is -8, one day and one week back.
        functionList.add(new DateFormula(
            "func_lasttuesday",
            ResManager.loadKDString("上周二", "DateFormulaSettings_14", BOS_DESIGNER_PLUGIN),
            "dateAdd(now(), 0 - weekday(now())-7+2)",
            String.format(
                ResManager.loadKDString(
                    "## 上周二%1$s### 公式说明%2$s`now()` 返回 `yyyy-MM-dd HH:mm:ss` 的日期格式%3$s`weekday(now())` 返回本周第几天（星期日为0，星期一为1，星期六为6）%4$s`dateAdd(now(), 0 - weekday(now()) - 7 + 2)` 返回上周二%5$s### 例子%6$sdateAdd(now(), 0 - weekday(now()) - 7 + 0) 表示上周日%7$sdateAdd(now(), 0 - weekday(now()) - 7 + 3) 表示上周三%8$sdateAdd(now(), 0 - weekday(now()) - 7 + 5) 表示上周五",
                    "DateFormulaSettings_15", BOS_DESIGNER_PLUGIN),
                "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n", "\r\n\r\n")));

        // cache each formula as JSON under its key so clicks can look it up
        Map<String, String> functions = functionList.stream().collect(Collectors.toMap(DateFormula::getKey, DateFormula::toString));
        // Click handlers later rebuild each DateFormula from this JSON with fromJsonString. The
        // returned list is used only while the form is being created.
        this.getPageCache().put(functions);
        return functionList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For a property whose name starts with "func_", a blank new value is replaced by the old
        // one, so such a field cannot be cleared. Only the first entry of the change set is
        // checked.
        if (e.getProperty().getName().startsWith("func_") && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
            this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Listbox exampleListBox = this.getView().getControl(EXAMPLE_LIST);
        exampleListBox.addListboxClickListener(this);
        this.addClickListeners(BTN_OK, BTN_CANCEL, RESET);
    }

    private void doReset() {
        // Reset puts back the caller's "expr" as text and leaves the help panel as it is.
        this.getModel().setValue(RESULT, Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("expr")).map(Object::toString).orElse(""));
    }

    private void setMarkdown(String content) {
        Markdown markdown = this.getControl(MARKDOWN);
        markdown.setText(content);
        // Blank help text hides the panel, and any non-blank text shows it.
        this.getView().setVisible(!StringUtils.isBlank(content), MARKDOWN);
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();
        // Item ids with no cached preset are ignored.
        if (this.getPageCache().get(itemId) != null) {
            DateFormula dateFormula = SerializationUtils.fromJsonString(this.getPageCache().get(itemId), DateFormula.class);
            this.setMarkdown(dateFormula.getMarkdown());
            this.getModel().setValue(RESULT, dateFormula.getFormula());
        }
    }

    /**
     * A plain bean for one preset. The no-arg constructor and setters let
     * SerializationUtils.fromJsonString rebuild it from the cached JSON.
     */
    public static class DateFormula {

        private String formula;
        private String key;
        private String markdown;
        private String name;

        public DateFormula() {

        }

        public DateFormula(String key, String name, String formula, String markdown) {
            this.key = key;
            this.name = name;
            this.formula = formula;
            this.markdown = markdown;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMarkdown() {
            return markdown;
        }

        public void setMarkdown(String markdown) {
            this.markdown = markdown;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // toString produces the JSON that initFunctions caches and both click handlers parse,
            // so it must stay readable by fromJsonString.
            return SerializationUtils.toJsonString(this);
        }

    }

}
