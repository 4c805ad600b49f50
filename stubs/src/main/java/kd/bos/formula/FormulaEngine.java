// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.FormulaException;

/**
 * The host's formula engine, as far as the designer uses it: a syntax check of an expression (tokens,
 * brackets, quotes, operands between operators) and its variables (names not followed by '(').
 */
public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:(\"[^\"]*\"|'[^']*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*)|(<=|>=|<>|==|!=|&&|\\|\\||[-+*/%<>=!(),]))");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "true", "false", "null", "AND", "OR", "NOT", "TRUE", "FALSE", "NULL");

    public static kd.bos.formula.excel.Expr parseFormula(String expression) {
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        int depth = 0;
        boolean operandExpected = true;
        while (pos < expression.length()) {
            if (!m.find(pos) || m.start() != pos) {
                if (expression.substring(pos).trim().isEmpty()) break;
                throw new FormulaException("unexpected '" + expression.substring(pos).trim() + "' at " + pos);
            }
            String op = m.group(4);
            String word = m.group(3);
            if (op == null && word != null && WORDS.contains(word) && !"true".equalsIgnoreCase(word) && !"false".equalsIgnoreCase(word)
                    && !"null".equalsIgnoreCase(word)) {
                op = word.toLowerCase();
            }
            if (op == null) {
                if (!operandExpected) throw new FormulaException("missing operator before '" + m.group().trim() + "'");
                operandExpected = false;
            } else if ("(".equals(op)) {
                depth++;
                operandExpected = true;
            } else if (")".equals(op)) {
                if (--depth < 0) throw new FormulaException("unbalanced ')'");
                operandExpected = false;
            } else if ("not".equals(op) || "!".equals(op)) {
                operandExpected = true;
            } else {
                if (operandExpected && !"-".equals(op) && !"+".equals(op)) throw new FormulaException("missing operand before '" + op + "'");
                operandExpected = true;
            }
            pos = m.end();
            if (word != null && op == null && pos < expression.length() && expression.charAt(pos) == '(') operandExpected = true;
        }
        if (depth != 0) throw new FormulaException("unbalanced '('");
        if (operandExpected && !expression.trim().isEmpty()) throw new FormulaException("missing operand at end");
        return new kd.bos.formula.excel.Expr(expression);
    }

    public static String[] extractVariables(String expression) {
        Set<String> vars = new LinkedHashSet<>();
        if (expression == null) return new String[0];
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            String word = m.group(3);
            if (word == null || WORDS.contains(word)) continue;
            int end = m.end();
            while (end < expression.length() && expression.charAt(end) == ' ') end++;
            if (end < expression.length() && expression.charAt(end) == '(') continue;
            vars.add(word);
        }
        List<String> list = new ArrayList<>(vars);
        return list.toArray(new String[0]);
    }

    /** Runs an Excel-style formula (standin.ExcelFormula) and gives its value. */
    public static Object execExcelFormula(String formula) {
        return standin.ExcelFormula.run(formula);
    }

    public static Object execExcelFormula(kd.bos.formula.excel.Expr expr) {
        return standin.ExcelFormula.run(expr.toString());
    }
}
