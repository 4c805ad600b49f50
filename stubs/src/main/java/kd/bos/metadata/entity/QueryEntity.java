// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** A query entity: a main entity (its alias), the entities joined to it, selected and sorted fields, conditions. */
public class QueryEntity extends MainEntity {
    private String entityName;
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    private String entityAlias;
    private String editEntityAliasName;
    private String includeFieldNames;
    private java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys = new java.util.ArrayList<>();
    private java.util.List<kd.bos.entity.mulentities.QuerySourceJoinRelation> joinRelations = new java.util.ArrayList<>();
    private java.util.List<kd.bos.entity.mulentities.QSConditionRow> whereConditions = new java.util.ArrayList<>();
    private java.util.List<kd.bos.entity.mulentities.QuerySelectField> selectFields = new java.util.ArrayList<>();
    private java.util.List<kd.bos.entity.mulentities.QuerySortField> querySortFields = new java.util.ArrayList<>();
    private java.util.List<kd.bos.entity.mulentities.QueryPlugInField> queryPlugInFields = new java.util.ArrayList<>();
    /** The alias of the main entity in the query. */
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getEditEntityAliasName() { return editEntityAliasName; }
    public void setEditEntityAliasName(String editEntityAliasName) { this.editEntityAliasName = editEntityAliasName; }
    public String getIncludeFieldNames() { return includeFieldNames; }
    public void setIncludeFieldNames(String includeFieldNames) { this.includeFieldNames = includeFieldNames; }
    /** The entities joined to the main one. */
    public java.util.List<kd.bos.entity.list.JoinEntity> getJoinEntitys() { return joinEntitys; }
    public void setJoinEntitys(java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys) { this.joinEntitys = joinEntitys; }
    public java.util.List<kd.bos.entity.mulentities.QuerySourceJoinRelation> getJoinRelations() { return joinRelations; }
    public void setJoinRelations(java.util.List<kd.bos.entity.mulentities.QuerySourceJoinRelation> joinRelations) { this.joinRelations = joinRelations; }
    public void addQuerySourceJoinRelation(kd.bos.entity.mulentities.QuerySourceJoinRelation relation) { joinRelations.add(relation); }
    public java.util.List<kd.bos.entity.mulentities.QSConditionRow> getWhereConditions() { return whereConditions; }
    public void setWhereConditions(java.util.List<kd.bos.entity.mulentities.QSConditionRow> whereConditions) { this.whereConditions = whereConditions; }
    public void addWhereCondition(kd.bos.entity.mulentities.QSConditionRow row) { whereConditions.add(row); }
    public java.util.List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() { return selectFields; }
    public void setSelectFields(java.util.List<kd.bos.entity.mulentities.QuerySelectField> selectFields) { this.selectFields = selectFields; }
    public java.util.List<kd.bos.entity.mulentities.QuerySortField> getQuerySortFields() { return querySortFields; }
    public void setQuerySortFields(java.util.List<kd.bos.entity.mulentities.QuerySortField> querySortFields) { this.querySortFields = querySortFields; }
    public java.util.List<kd.bos.entity.mulentities.QueryPlugInField> getQueryPlugInFields() { return queryPlugInFields; }
    public void setQueryPlugInFields(java.util.List<kd.bos.entity.mulentities.QueryPlugInField> queryPlugInFields) { this.queryPlugInFields = queryPlugInFields; }
}
