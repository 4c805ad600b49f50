/*
 * Form plugin that lists the validation types usable for a model type given by the caller. When
 * data is bound, both multi-select operation fields get the enabled operation types as options.
 * When new data is created, the plugin reads the "modeltype" custom parameter and picks enabled
 * validation types by their operation white and black lists. It then writes one entry row per
 * picked type. Without that parameter it only shows an error and fills nothing.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationType;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypes;

/**
 * 校验列表
 *
 */
public class ValidationListPlugin extends AbstractFormPlugin {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String OPWHITELIST = "opwhitelist";
    private static final String OPBLACKLIST = "opblacklist";
    private static final String MODELTYPE = "modeltype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DESC = "desc";
    private static final String LEVEL = "level";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both combo controls share this one item list. Disabled operation types are left out, so
        // values that refer to them have no matching option.
        OperationTypes operationTypes = OperationTypeLoader.loadAll();
        List<ComboItem> items = new ArrayList<>(16);
        for (OperationType opType : operationTypes.getOpTypes()) {
            if (!opType.isDisable()) {
                ComboItem item = new ComboItem(opType.getName(), opType.getId());
                items.add(item);
            }
        }

        MulComboEdit ctl = (MulComboEdit)this.getControl(OPWHITELIST);
        if (ctl != null) {
            ctl.setComboItems(items);
        }

        ctl = (MulComboEdit)this.getControl(OPBLACKLIST);
        if (ctl != null) {
            ctl.setComboItems(items);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The caller must pass "modeltype" in the form's show parameters. A null value takes the
        // else branch, which shows an error.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        if (modelType != null) {
            ValidationTypes validationTypes = ValidationTypeLoader.load();
            List<ValidationType> list = new ArrayList<>(16);
            for (ValidationType type : validationTypes.getTypes()) {
                if (!type.isDisabled()) {

                    // A blank white list counts as a match (blankTrue), so any enabled type with
                    // no white list is taken at once. The black list is checked only when the
                    // white list is non-blank and lacks the model type.
                    if (contains(type.getOpWhiteList(), modelType, true)) {
                        list.add(type);
                        continue;
                    }

                    // A blank black list counts as no match, so the type is kept. For example,
                    // with white list "a,b", black list "c" and modeltype "c", the white list
                    // misses, the black list hits, and the type is dropped. With modeltype "d" it
                    // is kept.
                    if (!contains(type.getOpBlackList(), modelType, false)) {
                        list.add(type);
                    }
                }
            }

            int count = this.getModel().getEntryRowCount(ENTRYENTITY);

            // Adds only the missing rows and never removes rows. If the grid already has more rows
            // than types, the extra rows are left untouched.
            if (count < list.size()) {
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size() - count);
            }

            int row = 0;
            for (ValidationType op : list) {
                this.getModel().setValue(NUMBER, op.getId(), row);
                this.getModel().setValue(NAME, op.getName(), row);

                this.getModel().setValue(DESC, op.getDesc(), row);

                // A blank error level is shown as "-" so the cell is not empty.
                this.getModel().setValue(LEVEL, StringUtils.isBlank(op.getErrorLevel()) ? "-" : op.getErrorLevel(), row);

                this.getModel().setValue(OPWHITELIST, op.getOpWhiteList(), row);
                this.getModel().setValue(OPBLACKLIST, op.getOpBlackList(), row);
                row++;
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("该页面需要传入modeltype。",
                    "DomainDefine_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Splits the comma-separated list and drops blank pieces. Pieces are not trimmed, and matching
     * is exact and case-sensitive, so "save, delete" holds " delete" but not "delete". A blank
     * list returns blankTrue.
     */
    private boolean contains(String list, String text, boolean blankTrue) {
        if (StringUtils.isBlank(list)) {
            return blankTrue;
        }
        Set<String> set = new HashSet<>(16);
        String[] ss = list.split(",");
        for (String s : ss) {
            if (!StringUtils.isBlank(s)) {
                set.add(s);
            }
        }
        return set.contains(text);
    }
}
