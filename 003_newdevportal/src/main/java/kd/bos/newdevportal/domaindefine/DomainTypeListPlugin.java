/*
 * List plugin that shows the domain model types as list rows that are not read from a database
 * table. Its data provider is given getDataList, which turns each type into a row, marks the types
 * that enabled bos_devp_element records refer to, sorts by the requested order and then applies
 * the filter predicate. Clicking the number link or the view button opens the row in view status,
 * and the modify operation is always cancelled.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.PinYinBaseUtil;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class DomainTypeListPlugin extends BaseListPlugin {
    private static final String VIEW = "view";
    private static final String NUMBER = "number";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String MODIFY = "modify";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ISSYS = "issys";
    private static final String APPLYNUMBER = "applynumber";
    private static final String BOS_DEVP_ELEMENT = "bos_devp_element";
    private static final String EXTEND = "extend";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opening the bill here and cancelling the event replaces the default hyperlink handling,
        // but only for the number column.
        if (NUMBER.equals(args.getFieldName())) {
            showBill(BillOperationStatus.VIEW, true);
            args.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (VIEW.equals(evt.getItemKey())) {
            showBill(BillOperationStatus.VIEW, true);
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is handed getDataList to produce its rows, so this list never runs its own
        // database query for them.
        XmlDataProvider provider = new XmlDataProvider();
        provider.initDataList(this::getDataList);

        args.setListDataProvider(provider);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 系统模型类型不可修改
        if (MODIFY.equals(args.getSource())) {
            // Cancels every modify request, whichever row it targets.
            args.setCancel(true);
        }
    }

    private List<DynamicObject> getDataList(Predicate<DynamicObject> fileFunc, DynamicObjectType type, String orderExpr) {
        List<DomainModelType> domainModelTypeList = DomainModelTypes.getDomainModelTypeList();
        List<DynamicObject> list = new ArrayList<>(16);

        // All enabled element records are read once up front and then rescanned for each model
        // type.
        QFilter[] filter = {new QFilter("enable", "=", "1")};
        DynamicObjectCollection rs = QueryServiceHelper.query(BOS_DEVP_ELEMENT, "number,modeltype,applynumber", filter);
        int i = 0;
        for (DomainModelType domainModelType : domainModelTypeList) {
            DynamicObject row = new DynamicObject(type);
            // The id is the row's position in the catalogue before sorting, so a row keeps its id
            // whatever order is requested. Every row is marked as preset.
            row.set(ID, i);
            row.set(NUMBER, domainModelType.getId());
            row.set(NAME, domainModelType.getName());
            row.set(ISSYS, true);
            // 判断该模型是否已做业务扩展
            boolean exists = isExists(rs, domainModelType.getId());
            if (exists) {
                // extend is set only when true; otherwise it keeps the row type's default.
                row.set(EXTEND, true);
            }

            list.add(row);
            i++;
        }

        if (StringUtils.isNotBlank(orderExpr)) {
            // The order expression is a comma-separated list of "field direction" pairs: "name
            // desc,number asc" sorts by name descending and breaks ties by number ascending.
            // Fields that the row type does not have are skipped.
            String[] orderBys = orderExpr.split(",");

            list.sort(new Comparator<DynamicObject>() {

                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {

                    for (String orderBy : orderBys) {
                        String[] s = orderBy.split(" ");

                        DynamicProperty property = type.getProperty(s[0]);
                        if (property != null) {
                            int result = 0;
                            String one = "";
                            String two = "";

                            // When the current language is simplified Chinese, localized values
                            // are compared by their pinyin spelling, so Chinese names sort by
                            // sound. If the conversion fails, or in any other language, the raw
                            // strings are compared.
                            if (o1.get(property) instanceof OrmLocaleValue) {
                                if (Lang.get().equals(Lang.zh_CN)) {
                                    try {
                                        one = PinYinBaseUtil.converterToSpell(o1.getString(s[0]));
                                        two = PinYinBaseUtil.converterToSpell(o2.getString(s[0]));
                                    } catch (BadHanyuPinyinOutputFormatCombination ex) {
                                        one = o1.getString(s[0]);
                                        two = o2.getString(s[0]);
                                    }
                                } else {
                                    one = o1.getString(s[0]);
                                    two = o2.getString(s[0]);
                                }
                            } else {
                                one = o1.getString(s[0]);
                                two = o2.getString(s[0]);
                            }

                            result = one.compareTo(two);

                            if (result != 0) {
                                // Any direction other than exactly "asc" reverses the comparison.
                                if (!s[1].equals("asc")) {
                                    result = -1 * result;
                                }

                                return result;
                            }
                        }
                    }

                    // Rows that are equal on every listed field keep their relative order, because
                    // List.sort is stable.
                    return 0;
                }

            });
        }


        List<DynamicObject> resultList = new ArrayList<>(16);

        for (DynamicObject row : list) {
            // The filter predicate runs after sorting, so the result keeps the sorted order.
            if (fileFunc.test(row)) {
                resultList.add(row);
            }
        }

        return resultList;
    }

    private boolean isExists(DynamicObjectCollection rs, String modelTypeId) {
        for (DynamicObject row : rs) {
            // A model type counts as extended when a record names it as its modeltype or lists it
            // among the comma-separated values of applynumber.
            if (modelTypeId.equals(row.getString("modeltype")) || isContain(row.getString(APPLYNUMBER), modelTypeId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isContain(String modeltypes, String modelType) {
        // Compares each comma-separated item exactly, so "A,B" contains "B" but not "b".
        String[] s = modeltypes.split(",");

        for (String t : s) {
            if (modelType.equals(t)) {
                return true;
            }
        }
        return false;
    }
}
