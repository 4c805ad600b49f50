/*
 * Maps constraint type text read from a database to one of four constraint kinds, matching either
 * the long form or the one-letter form.
 */
package kd.bos.newdevportal.table;

/**
 * 约束类型
 */
enum ConstaintType {
    Primary("PRIMARY KEY", "P"), Unique("UNIQUE", "U"), Foreign("FOREIGN KEY", "R"), Check("CHECK", "C");

    final String typeValue;
    final String shortValue;

    ConstaintType(String typeValue, String shortValue) {
        this.typeValue = typeValue;
        this.shortValue = shortValue;
    }

    /**
     * 按数据库返回的约束类型文本（如 "PRIMARY KEY"、"P"）取约束类型；认不出的返回 null。
     */
    static ConstaintType of(String type) {
        // Trimming and upper-casing make " p " match Primary; null or unmatched text such as "X"
        // returns null, so callers must check the result.
        String text = type == null ? "" : type.trim().toUpperCase();
        for (ConstaintType it : values()) {
            if (it.typeValue.equals(text) || it.shortValue.equals(text)) {
                return it;
            }
        }
        return null;
    }

    boolean equal(ConstaintType other) {
        return this == other;
    }
}
