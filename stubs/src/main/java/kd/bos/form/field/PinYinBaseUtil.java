// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinBaseUtil {
    /** The text with each Chinese character spelled in pinyin (lower case, no tones). */
    public static String converterToSpell(String text) throws BadHanyuPinyinOutputFormatCombination {
        if (text == null) return "";
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] py = c > 128 ? PinyinHelper.toHanyuPinyinStringArray(c, f) : null;
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
