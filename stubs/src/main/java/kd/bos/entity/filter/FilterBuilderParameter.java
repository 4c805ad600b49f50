// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

/** What a filter builder works on: the entity type and the grid's condition. */
public class FilterBuilderParameter {
    final MainEntityType entityType;
    final FilterCondition condition;
    boolean checkInput;
    public FilterBuilderParameter(MainEntityType entityType, FilterCondition condition) { this.entityType = entityType; this.condition = condition; }
    public FilterBuilderParameter setCheckInput(boolean checkInput) { this.checkInput = checkInput; return this; }
    public FilterBuilderParameter setNeedParseBaseDataIds(boolean parse) { return this; }
}
