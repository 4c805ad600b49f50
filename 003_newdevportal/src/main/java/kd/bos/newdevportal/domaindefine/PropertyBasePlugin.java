/*
 * Base for property editor pages embedded in the property definition page. When the page is
 * created, the model is filled from cached page data (param data) when that is present, and
 * otherwise from the property's saved editor settings (param editor). When the parent page sends
 * the custom event with key editor and name read, the subclass's checkData decides whether
 * storage() is serialised into the editor field or the field is cleared. Subclasses call
 * checkCurrentIsv to make the page read-only for properties that belong to another developer.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;

/**
 * 属性编辑器基类：嵌在属性定义页面(PropertyPlugin)的容器中，编辑某一类型属性的编辑器设置。
 * 打开时按参数editor(属性已有的设置)还原界面，或按参数data(切换类型前缓存的界面数据)恢复；
 * 父页面发来自定义事件editor/read时校验数据，通过则把设置以JSON写入字段editor，否则清空editor。
 */
public abstract class PropertyBasePlugin extends AbstractFormPlugin {

    private static final String EDITOR = "editor";
    private static final String DATA = "data";
    private static final String ISV = "isv";

    /**
     * 把编辑器设置还原到界面数据
     *
     * @param editor     编辑器设置
     * @param dataEntity 界面数据
     */
    protected abstract void restore(Map<String, Object> editor, DynamicObject dataEntity);

    /**
     * 界面数据转为编辑器设置
     *
     * @return 编辑器设置
     */
    protected abstract Map storage();

    /**
     * 校验界面数据
     *
     * @param isClose 是否关闭时校验(关闭时不提示)
     * @return 是否通过
     */
    protected abstract boolean checkData(boolean isClose);

    /**
     * 在新建数据时还原，子类的afterCreateNewData即可按还原后的数据刷新界面
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String data = this.getView().getFormShowParameter().getCustomParam(DATA);
        // Cached data takes precedence: when both params are present, editor is not read at all.
        if (data != null) {
            restoreData(data, dataEntity);
            return;
        }
        Object editor = this.getView().getFormShowParameter().getCustomParam(EDITOR);
        if (editor != null) {
            // The editor param may arrive as any object; a round trip through JSON text turns it
            // into a JSONObject, which is a Map and can be passed to restore.
            restore(JSON.parseObject(JSON.toJSONString(editor)), dataEntity);
        }
    }

    /**
     * 恢复切换类型前缓存的界面数据
     */
    private void restoreData(String data, DynamicObject dataEntity) {
        JSONArray list = JSON.parseArray(data);
        // A null or empty array leaves the new data untouched.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first element is read; any further elements are ignored.
        JSONObject values = list.getJSONObject(0);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // A list value is an entry collection: its existing rows are cleared and each element,
            // which must be a map, becomes a new row keyed by field name, so [{"a":1},{"a":2}]
            // gives two rows.
            if (entry.getValue() instanceof List) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                for (Object o : (List<?>) entry.getValue()) {
                    DynamicObject row = rows.addNew();
                    ((Map<?, ?>) o).forEach((k, v) -> row.set(String.valueOf(k), v));
                }
            } else if (!"id".equals(entry.getKey())) {
                // Scalar values are copied onto the header, except id, so the new record keeps its
                // own id and does not take the cached one.
                dataEntity.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 父页面读取编辑器设置：校验通过时写入editor，否则editor为空
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the key editor with the event name read is handled; other custom events go to the
        // base class only.
        if (EDITOR.equals(e.getKey()) && "read".equals(e.getEventName())) {
            // The event args are the text true or false; any other text, including null, parses as
            // false, meaning validation that is not on close.
            boolean isClose = Boolean.parseBoolean(e.getEventArgs());
            if (checkData(isClose)) {
                this.getModel().getDataEntity().set(EDITOR, JSON.toJSONString(storage()));
            } else {
                // The parent reads its result from the editor field, so an empty string there
                // means validation failed.
                this.getModel().getDataEntity().set(EDITOR, "");
            }
        }
    }

    /**
     * 非当前开发商的属性只能查看：隐藏给定的控件，界面置为查看状态
     *
     * @param controls 需隐藏的控件
     */
    protected void checkCurrentIsv(String[] controls) {
        String isv = ISVService.getISVInfo().getId();
        // A null current developer id, or one that differs from the isv param, makes the page
        // read-only; when they match, nothing changes.
        if (isv == null || !isv.equals(this.getView().getFormShowParameter().getCustomParam(ISV))) {
            if (controls != null) {
                // With null controls nothing is hidden, but the view status is still applied.
                this.getView().setVisible(Boolean.FALSE, controls);
            }
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).removeAction("setFormStatus");
            // Any setFormStatus action already queued for the client is dropped before the page
            // status is set to VIEW.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
