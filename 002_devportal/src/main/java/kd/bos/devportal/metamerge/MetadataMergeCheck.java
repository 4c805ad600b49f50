/*
 * Runs the merge checks on one merged result against its old version and gathers all their items
 * into a single list. Each constructor fills only one group of fields, either page or application.
 * So checkMetadata belongs with the four-argument constructor and checkAppMetadata with the
 * two-argument one; calling the other method passes null inputs to the checks.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 合并结果的全部检查：页面做父子关系与依赖字段检查，应用做菜单与功能分组的父子关系检查
 */
public class MetadataMergeCheck {
    private FormMetadata formMetadata;
    private EntityMetadata entityMetadata;
    private FormMetadata oldFormMetadata;
    private EntityMetadata oldEntityMetadata;
    private AppMetadata appMetadata;
    private AppMetadata oldAppMetadata;

    public MetadataMergeCheck(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata,
                              EntityMetadata oldEntityMetadata) {
        this.formMetadata = formMetadata;
        this.entityMetadata = entityMetadata;
        this.oldFormMetadata = oldFormMetadata;
        this.oldEntityMetadata = oldEntityMetadata;
    }

    public MetadataMergeCheck(AppMetadata appMetadata, AppMetadata oldAppMetadata) {
        this.appMetadata = appMetadata;
        this.oldAppMetadata = oldAppMetadata;
    }

    public List<CheckItem> checkMetadata() {
        List<CheckItem> items = new ArrayList<>();
        // The checks run in this fixed order and their items are appended in the same order. A
        // null result from a check is skipped, so it does not fail the whole run.
        for (MergeCheck check : new MergeCheck[] { new HierarchicalRelationCheck(), new DependFieldCheck() }) {
            List<CheckItem> result = check.check(formMetadata, entityMetadata, oldFormMetadata, oldEntityMetadata);
            if (result != null) {
                items.addAll(result);
            }
        }
        return items;
    }

    public List<CheckItem> checkAppMetadata() {
        // Copies the result into a new list, so callers can add to it even when the check returns
        // an unmodifiable list such as the interface's empty default.
        return new ArrayList<>(new AppMetadataCheck().check(appMetadata, oldAppMetadata));
    }
}
