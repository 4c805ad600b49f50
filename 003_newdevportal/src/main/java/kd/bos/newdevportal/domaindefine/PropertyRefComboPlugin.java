/*
 * Maps a reference drop-down property between its stored editor map and the form's data entity,
 * then checks what the user entered. restore unpacks the nested "ref" object into the element,
 * caption, value, metadata-type and range fields. storage rebuilds the same nested map from those
 * fields. The two private helpers translate in both directions between the stored combined type
 * string and the pair (metadata type, range), so the two must be changed together. checkData must
 * pass before the stored map is trusted, since storage itself checks nothing.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * @describe: 引用下拉框属性插件
 **/
public class PropertyRefComboPlugin extends PropertyBasePlugin {

    /**
     * 输入参数键ref
     */
    private static final String REF = "ref";

    private static final String DISPLAY_ITEM = "displayItem";

    private static final String NAME = "name";

    private static final String VALUE = "value";

    private static final String CAPTION = "caption";

    private static final String ELEMENT = "element";

    private static final String TYPE = "type";

    private static final String META_TYPE = "metatype";

    private static final String META_RANGE = "range";

    private static final String ENTITY_META = "entitymeta";

    private static final String FORM_META = "formmeta";

    private static final String ENTITY_ROOT = "entityrootitem";

    private static final String FORM_ROOT = "formrootitem";

    private static final String ENTITY_PARENT = "entityparentitem";

    private static final String FORM_PARENT = "formparentitem";

    private static final String CURRENT = "current";

    private static final String ROOT = "root";

    private static final String PARENT = "parent";

    private static final String FORM = "form";

    private static final String ENTITY = "entity";

    /**
     * Fills the data entity from the stored editor map. When "ref" is missing, only the developer
     * check runs and the fields keep their current values.
     */
    @Override
    protected void restore(Map<String ,Object> editor ,DynamicObject dataEntity) {
        JSONObject ref = (JSONObject) editor.get(REF);
        if (null != ref) {
            dataEntity.set(ELEMENT ,ref.get(NAME));
            // A "ref" object without a displayItem entry fails here with a NullPointerException,
            // because the code assumes that every stored ref has one.
            JSONObject displayItem = (JSONObject) ref.get(DISPLAY_ITEM);
            dataEntity.set(CAPTION ,displayItem.get(CAPTION));
            dataEntity.set(VALUE ,displayItem.get(VALUE));
            // The type key is optional, so older refs without it leave metatype and range
            // untouched.
            String type = (String) ref.get(TYPE);
            if (null != type) {
                // typeInfo returns two entries only for the six known type strings. For example,
                // "entityparentitem" becomes ["entitymeta", "parent"], and the range entry comes
                // from index 1.
                List<String> info = typeInfo(type);
                dataEntity.set(META_TYPE ,info.get(0));
                dataEntity.set(META_RANGE ,info.get(1));
            }
        }
        // 校验当前开发商
        checkCurrentIsv(null);
    }

    /**
     * Builds the map that restore reads back, shaped as {ref: {name, displayItem: {caption,
     * value}, type?}}.
     */
    @Override
    protected Map storage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String ,Object> map = new HashMap(1);
        String element = dataEntity.getString(ELEMENT);
        String caption = dataEntity.getString(CAPTION);
        String value = dataEntity.getString(VALUE);
        Map<String ,Object> displayItem = new HashMap(2);
        displayItem.put(CAPTION ,caption);
        displayItem.put(VALUE ,value);
        Map<String ,Object> ref = new HashMap(8);
        ref.put(NAME ,element);
        ref.put(DISPLAY_ITEM ,displayItem);
        // 获取引用下拉框类型
        String type = this.refComBoType();
        // When metatype or range is empty, or the range is unknown, no type key is written, and
        // restore then skips the type step on the next load.
        if (null != type) {
            ref.put(TYPE ,type);
        }
        map.put(REF ,ref);
        return map;
    }

    /**
     * 获取元数据类型和范围
     *
     * @param type 引用下拉框类型
     * @return [元数据类型 ，范围]
     */
    private List<String> typeInfo(String type) {
        // Any type that contains "entity" takes the entity branch, and everything else counts as a
        // form type. A type that matches neither switch yields a list with only the metadata type.
        List<String> info = new ArrayList<String>(2);
        if (type.contains(ENTITY)) {
            info.add(ENTITY_META);
            switch (type) {
                case ENTITY_META:
                    info.add(CURRENT);
                    break;
                case ENTITY_ROOT:
                    info.add(ROOT);
                    break;
                case ENTITY_PARENT:
                    info.add(PARENT);
                    break;
            }
        } else {
            info.add(FORM_META);
            switch (type) {
                case FORM_META:
                    info.add(CURRENT);
                    break;
                case FORM_ROOT:
                    info.add(ROOT);
                    break;
                case FORM_PARENT:
                    info.add(PARENT);
                    break;
            }
        }
        return info;
    }

    /**
     * 获取引用下拉框类型
     *
     * @return 引用下拉框类型
     */
    private String refComBoType() {
        // Inverse of typeInfo: for example, metatype "formmeta" with range "root" gives
        // "formrootitem".
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String metaType = dataEntity.getString(META_TYPE);
        String range = dataEntity.getString(META_RANGE);
        String type = null;
        // Both fields must be non-null, or null is returned before any mapping takes place.
        if (null != metaType && null != range) {
            if (ENTITY_META.equals(metaType)) {
                switch (range) {
                    case CURRENT:
                        type = ENTITY_META;
                        break;
                    case ROOT:
                        type = ENTITY_ROOT;
                        break;
                    case PARENT:
                        type = ENTITY_PARENT;
                        break;
                }
            } else {
                // Every metatype other than "entitymeta" is treated as a form here, which matches
                // the else branch in typeInfo.
                switch (range) {
                    case CURRENT:
                        type = FORM_META;
                        break;
                    case ROOT:
                        type = FORM_ROOT;
                        break;
                    case PARENT:
                        type = FORM_PARENT;
                        break;
                }
            }
        } else {
            return null;
        }
        return type;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        // The checks run in a fixed order and stop at the first failure, so the user sees only one
        // message at a time. When isClose is true, failures return false without showing any
        // notification.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String element = dataEntity.getString(ELEMENT);
        String caption = dataEntity.getString(CAPTION);
        String value = dataEntity.getString(VALUE);
        String metaType = dataEntity.getString(META_TYPE);
        String range = dataEntity.getString(META_RANGE);
        // 属性编码不能为空
        if (StringUtils.isBlank(element)) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入属性编码。" ,"PropertyRefComboPlugin_0" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 引用标题不能为空
        if (StringUtils.isBlank(caption)) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入引用标题。" ,"PropertyRefComboPlugin_1" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 引用值不能为空
        if (StringUtils.isBlank(value)) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入引用值。" ,"PropertyRefComboPlugin_2" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 查询元数据类型不能为空
        if (StringUtils.isBlank(metaType)) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请输入查询元数据类型。" ,"PropertyRefComboPlugin_4" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 查询范围不能为空
        if (StringUtils.isBlank(range)) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请录入查询范围。" ,"PropertyRefComboPlugin_5" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        /**
         * 1.以字母或数字开头
         * 2.只能由字母、数字、下划线组成
         */
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9_]*$");
        // The pattern needs a leading letter or digit, followed only by letters, digits or
        // underscores. "1abc_x" passes, while "_abc" or "a-b" fails.
        if (!pattern.matcher(element).matches()) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("属性编码格式不正确。编码必须以字母和数字开头且由字母、数字或下划线组成。" ,"PropertyRefComboPlugin_3" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        return true;
    }


}
