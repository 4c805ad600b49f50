/*
 * Maps index type text from a database to one of four index kinds by prefix, falling back to a
 * common index.
 */
package kd.bos.newdevportal.table;

/**
 * 索引类型
 */
enum IndexType {
    Unique("UNIQUE"), Common("COMMON"), Clustered("CLUSTERED"), Bitmap("BITMAP");

    final String typeValue;

    IndexType(String typeValue) {
        this.typeValue = typeValue;
    }

    /**
     * 按数据库返回的类型文本取索引类型（如 "UNIQUE INDEX "、"NORMAL"）；认不出的是普通索引。
     */
    static IndexType of(String type) {
        String text = type == null ? "" : type.trim().toUpperCase();
        for (IndexType it : values()) {
            // Prefix match: "UNIQUE INDEX " trimmed starts with UNIQUE; "NONCLUSTERED" and
            // "NORMAL" match nothing and fall through to Common.
            if (text.startsWith(it.typeValue)) {
                return it;
            }
        }
        return Common;
    }

    boolean equal(IndexType other) {
        return this == other;
    }
}
