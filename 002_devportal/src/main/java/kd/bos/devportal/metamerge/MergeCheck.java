/*
 * Defines merge checks with one method per kind of metadata: pages, compared as a form plus its
 * entity, and applications. Both methods default to an empty list, so an implementation overrides
 * only the kind it handles and yields no items for the other.
 */
package kd.bos.devportal.metamerge;

import java.util.Collections;
import java.util.List;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 元数据合并后的检查：页面（表单、实体）或应用，比较合并结果与原版本
 */
public interface MergeCheck {

    default List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata,
                                  EntityMetadata oldEntityMetadata) {
        return Collections.emptyList();
    }

    default List<CheckItem> check(AppMetadata appMetadata, AppMetadata oldAppMetadata) {
        return Collections.emptyList();
    }
}
