/*
 * Models an ER diagram for JSON output: a canvas size, a list of tables with their columns and
 * layout, and a list of relationships whose two ends point at table and column ids. Callers add
 * tables and relationships through the factory methods, which both create and append, then fill in
 * the returned object. The sizing and key-lookup helpers on Table are marked JsonIgnore, so
 * Jackson leaves them out of the output.
 */
package kd.bos.newdevportal.table;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * ER 图数据：画布、表（及其列）和表间关系，序列化为 JSON 给 ER 图控件
 */
class ErInfo {
    /** 表的宽度，及表头、每一列在图上的高度 */
    private static final double TABLE_MIN_WIDTH = 200;
    /**
     * Width allowed per character of a name; together with the 40 of padding it drives
     * getTableWidth.
     */
    private static final double CHAR_WIDTH = 8;
    private static final double HEADER_HEIGHT = 32;
    private static final double COLUMN_HEIGHT = 24;

    /**
     * Created once and final; the getters expose these objects so callers can fill them in.
     */
    private final Canvas canvas = new Canvas();
    private final TableList table = new TableList();
    private final RelationshipList relationship = new RelationshipList();

    public Canvas getCanvas() { return canvas; }
    public TableList getTable() { return table; }
    public RelationshipList getRelationship() { return relationship; }

    static class Canvas {
        /**
         * The canvas defaults to 2000 by 2000 until a setter changes it.
         */
        private int width = 2000;
        private int height = 2000;

        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
    }

    static class TableList {
        private final List<Table> tables = new ArrayList<>();

        public List<Table> getTables() { return tables; }

        /**
         * Creates and appends in one step, so the returned table is already in the list; fill it
         * in after the call.
         */
        public Table addTable() {
            Table t = new Table();
            tables.add(t);
            return t;
        }
    }

    static class RelationshipList {
        private final List<Relationship> relationships = new ArrayList<>();

        public List<Relationship> getRelationships() { return relationships; }

        /**
         * Same pattern as addTable: the relationship is appended before its fields are set.
         */
        public Relationship addRelationship() {
            Relationship r = new Relationship();
            relationships.add(r);
            return r;
        }
    }

    static class Table {
        private String id;
        private String name;
        private String comment;
        private final List<Column> columns = new ArrayList<>();
        /**
         * Position and active flag on the diagram; left and top start at 0.
         */
        private final TableUi ui = new TableUi();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }
        public List<Column> getColumns() { return columns; }
        public TableUi getUi() { return ui; }

        public Column addColumn() {
            Column c = new Column();
            columns.add(c);
            return c;
        }

        /** 宽度随最长的表名、列名加类型而定，至少 200 */
        @JsonIgnore
        public double getTableWidth() {
            // A null name or data type counts as zero characters, and each column line adds 2
            // more.
            int chars = name == null ? 0 : name.length();
            for (Column c : columns) {
                int len = (c.getName() == null ? 0 : c.getName().length()) + (c.getDataType() == null ? 0 : c.getDataType().length()) + 2;
                chars = Math.max(chars, len);
            }
            // Example: a 5-char table name and column fid (3) of type bigint (6) give 3+6+2 = 11
            // chars, and 11*8+40 = 128, which is raised to the 200 minimum; a widest line of 30
            // chars gives 280.
            return Math.max(TABLE_MIN_WIDTH, chars * CHAR_WIDTH + 40);
        }

        /** 表头加每列一行 */
        @JsonIgnore
        public double getTableHeight() {
            // Example: three columns give 32 + 3*24 = 104.
            return HEADER_HEIGHT + COLUMN_HEIGHT * columns.size();
        }

        @JsonIgnore
        public List<String> getPKColumnIds() {
            List<String> ids = new ArrayList<>();
            for (Column c : columns) {
                if (c.getOption().isPrimaryKey()) {
                    ids.add(c.getId());
                }
            }
            return ids;
        }

        @JsonIgnore
        public List<String> getPKColumnNames() {
            List<String> names = new ArrayList<>();
            for (Column c : columns) {
                if (c.getOption().isPrimaryKey()) {
                    names.add(c.getName());
                }
            }
            return names;
        }

        /** 名称（不分大小写）在给出的列名中的列 */
        @JsonIgnore
        public List<String> getFKColumnIds(List<String> columnNames) {
            // Results follow column order, not the order of columnNames; a name listed twice adds
            // the id twice, and null names are skipped.
            List<String> ids = new ArrayList<>();
            for (Column c : columns) {
                for (String n : columnNames) {
                    if (n != null && n.equalsIgnoreCase(c.getName())) {
                        ids.add(c.getId());
                    }
                }
            }
            return ids;
        }
    }

    static class TableUi {
        private double left;
        private double top;
        private boolean active;

        public double getLeft() { return left; }
        public void setLeft(double left) { this.left = left; }
        public double getTop() { return top; }
        public void setTop(double top) { this.top = top; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
    }

    static class Column {
        private String id;
        private String name;
        private String comment;
        private String dataType;
        private String defaultValue;
        /**
         * Option and ui are final and created with the column, so getOption and getUi never return
         * null.
         */
        private final ColumnOption option = new ColumnOption();
        private final ColumnUi ui = new ColumnUi();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }
        public String getDataType() { return dataType; }
        public void setDataType(String dataType) { this.dataType = dataType; }
        /**
         * Exposed as the property default, which cannot be a Java field name.
         */
        public String getDefault() { return defaultValue; }
        public void setDefault(String defaultValue) { this.defaultValue = defaultValue; }
        public ColumnOption getOption() { return option; }
        public ColumnUi getUi() { return ui; }
    }

    static class ColumnOption {
        private boolean primaryKey;
        private boolean notNull;

        public boolean isPrimaryKey() { return primaryKey; }
        public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
        public boolean isNotNull() { return notNull; }
        public void setNotNull(boolean notNull) { this.notNull = notNull; }
    }

    static class ColumnUi {
        /**
         * Kept apart from ColumnOption.primaryKey; nothing here keeps the two in step.
         */
        private boolean pk;

        public boolean isPk() { return pk; }
        public void setPk(boolean pk) { this.pk = pk; }
    }

    static class Relationship {
        private String id;
        private String relationshipType;
        private String constraintName;
        /**
         * Both ends exist from construction; set tableId, direction and columnIds on each.
         */
        private final End start = new End();
        private final End end = new End();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getRelationshipType() { return relationshipType; }
        public void setRelationshipType(String relationshipType) { this.relationshipType = relationshipType; }
        public String getConstraintName() { return constraintName; }
        public void setConstraintName(String constraintName) { this.constraintName = constraintName; }
        public End getStart() { return start; }
        public End getEnd() { return end; }
    }

    static class End {
        private String tableId;
        private String direction;
        /**
         * Holds column ids, such as those returned by getPKColumnIds or getFKColumnIds.
         */
        private final List<String> columnIds = new ArrayList<>();

        public String getTableId() { return tableId; }
        public void setTableId(String tableId) { this.tableId = tableId; }
        public String getDirection() { return direction; }
        public void setDirection(String direction) { this.direction = direction; }
        public List<String> getColumnIds() { return columnIds; }
    }
}
