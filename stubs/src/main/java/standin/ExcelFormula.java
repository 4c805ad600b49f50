// Stand-in for the platform host (not the real platform): the host formula engine's run of an Excel-style
// formula, as far as the designer's formula check uses it.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.FormulaException;

/**
 * Evaluates an Excel-style formula: numbers, "text", TRUE/FALSE, + - * / &amp;, comparisons (= &lt;&gt; &lt; &gt; &lt;= &gt;=),
 * brackets and the functions below. A token that fits nowhere is a "parse error" whose cause names it
 * ("语法错误：无效符号 "x""); an unknown function, or a wrong number of arguments, is an error naming the function.
 */
public class ExcelFormula {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"[^\"]*\"|\\d+(?:\\.\\d+)?|[A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*|<=|>=|<>|[-+*/&=<>(),]|\\S)");
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    public static Object run(String formula) {
        ExcelFormula f = new ExcelFormula();
        Matcher m = TOKEN.matcher(formula.startsWith("=") ? formula.substring(1) : formula);
        while (m.find()) f.tokens.add(m.group(1));
        if (f.tokens.isEmpty()) throw f.parseError("<EOF>");
        Object value = f.compare();
        if (f.pos < f.tokens.size()) throw f.parseError(f.tokens.get(f.pos));
        return value;
    }

    private FormulaException parseError(String token) {
        return new FormulaException("parse error", new Exception("语法错误：无效符号 \"" + token + "\""));
    }

    private String peek() { return pos < tokens.size() ? tokens.get(pos) : null; }

    private String next() {
        if (pos >= tokens.size()) throw parseError("<EOF>");
        return tokens.get(pos++);
    }

    private Object compare() {
        Object left = additive();
        while (peek() != null && peek().matches("=|<>|<|>|<=|>=")) {
            String op = next();
            Object right = additive();
            int c = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).compareTo((BigDecimal) right)
                    : String.valueOf(left).compareTo(String.valueOf(right));
            left = "=".equals(op) ? c == 0 : "<>".equals(op) ? c != 0 : "<".equals(op) ? c < 0 : ">".equals(op) ? c > 0 : "<=".equals(op) ? c <= 0 : c >= 0;
        }
        return left;
    }

    private Object additive() {
        Object left = multiplicative();
        while (peek() != null && peek().matches("[-+&]")) {
            String op = next();
            Object right = multiplicative();
            left = "&".equals(op) ? text(left) + text(right) : "+".equals(op) ? num(left).add(num(right)) : num(left).subtract(num(right));
        }
        return left;
    }

    private Object multiplicative() {
        Object left = unary();
        while (peek() != null && peek().matches("[*/]")) {
            String op = next();
            BigDecimal right = num(unary());
            if ("/".equals(op) && right.signum() == 0) throw new FormulaException("#DIV/0!");
            left = "*".equals(op) ? num(left).multiply(right) : num(left).divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return left;
    }

    private Object unary() {
        if ("-".equals(peek())) { next(); return num(unary()).negate(); }
        if ("+".equals(peek())) { next(); return num(unary()); }
        return primary();
    }

    private Object primary() {
        String t = next();
        if (t.startsWith("\"")) return t.substring(1, t.length() - 1);
        if (Character.isDigit(t.charAt(0))) return new BigDecimal(t);
        if ("(".equals(t)) {
            Object v = compare();
            if (!")".equals(next())) throw parseError(tokens.get(pos - 1));
            return v;
        }
        if ("TRUE".equalsIgnoreCase(t) || "FALSE".equalsIgnoreCase(t)) return Boolean.valueOf(t);
        if (t.matches("[A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*") && "(".equals(peek())) {
            next();
            List<Object> args = new ArrayList<>();
            if (!")".equals(peek())) {
                args.add(compare());
                while (",".equals(peek())) { next(); args.add(compare()); }
            }
            if (!")".equals(next())) throw parseError(tokens.get(pos - 1));
            return call(t.toUpperCase(), args);
        }
        throw parseError(t);
    }

    private Object call(String name, List<Object> a) {
        switch (name) {
            case "SUM": case "MAX": case "MIN": case "AVERAGE": {
                need(name, a, 1, Integer.MAX_VALUE);
                BigDecimal r = num(a.get(0));
                for (Object o : a.subList(1, a.size())) r = "SUM".equals(name) || "AVERAGE".equals(name) ? r.add(num(o)) : "MAX".equals(name) ? r.max(num(o)) : r.min(num(o));
                return "AVERAGE".equals(name) ? r.divide(BigDecimal.valueOf(a.size()), 10, RoundingMode.HALF_UP).stripTrailingZeros() : r;
            }
            case "ABS": need(name, a, 1, 1); return num(a.get(0)).abs();
            case "INT": need(name, a, 1, 1); return num(a.get(0)).setScale(0, RoundingMode.FLOOR);
            case "ROUND": need(name, a, 2, 2); return num(a.get(0)).setScale(num(a.get(1)).intValue(), RoundingMode.HALF_UP);
            case "MOD": need(name, a, 2, 2); return num(a.get(0)).remainder(num(a.get(1)));
            case "IF": need(name, a, 2, 3); return bool(a.get(0)) ? a.get(1) : a.size() > 2 ? a.get(2) : Boolean.FALSE;
            case "AND": case "OR": {
                need(name, a, 1, Integer.MAX_VALUE);
                boolean r = "AND".equals(name);
                for (Object o : a) r = "AND".equals(name) ? r && bool(o) : r || bool(o);
                return r;
            }
            case "NOT": need(name, a, 1, 1); return !bool(a.get(0));
            case "LEN": need(name, a, 1, 1); return BigDecimal.valueOf(text(a.get(0)).length());
            case "LEFT": case "RIGHT": {
                need(name, a, 1, 2);
                String s = text(a.get(0));
                int n = Math.min(s.length(), a.size() > 1 ? num(a.get(1)).intValue() : 1);
                return "LEFT".equals(name) ? s.substring(0, n) : s.substring(s.length() - n);
            }
            case "MID": {
                need(name, a, 3, 3);
                String s = text(a.get(0));
                int from = Math.min(s.length(), Math.max(0, num(a.get(1)).intValue() - 1));
                return s.substring(from, Math.min(s.length(), from + num(a.get(2)).intValue()));
            }
            case "CONCATENATE": { need(name, a, 1, Integer.MAX_VALUE); StringBuilder sb = new StringBuilder(); for (Object o : a) sb.append(text(o)); return sb.toString(); }
            case "UPPER": need(name, a, 1, 1); return text(a.get(0)).toUpperCase();
            case "LOWER": need(name, a, 1, 1); return text(a.get(0)).toLowerCase();
            case "TRIM": need(name, a, 1, 1); return text(a.get(0)).trim();
            case "TODAY": case "NOW": need(name, a, 0, 0); return java.time.LocalDate.now().toString();
            case "YEAR": case "MONTH": case "DAY": {
                need(name, a, 1, 1);
                java.time.LocalDate d;
                try {
                    d = java.time.LocalDate.parse(text(a.get(0)));
                } catch (java.time.format.DateTimeParseException e) {
                    throw new FormulaException("函数" + name + "的参数不是日期");
                }
                return BigDecimal.valueOf("YEAR".equals(name) ? d.getYear() : "MONTH".equals(name) ? d.getMonthValue() : d.getDayOfMonth());
            }
            default:
                throw new FormulaException("函数" + name + "不存在");
        }
    }

    private static void need(String name, List<Object> a, int min, int max) {
        if (a.size() < min || a.size() > max) throw new FormulaException("函数" + name + "的参数个数不正确");
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Boolean) return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new ClassCastException("\"" + o + "\" is no number");
        }
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : o instanceof BigDecimal ? ((BigDecimal) o).signum() != 0 : Boolean.parseBoolean(String.valueOf(o));
    }

    private static String text(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
    }
}
