// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.formula.platform.engine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs the date formulas of the designer: numbers, "texts", variables, + and -, and the functions now(),
 * dateAdd(date, days), weekday(date) (Sunday 1 .. Saturday 7), monthday(date), left(text, n), right(text, n). Dates are texts
 * "yyyy-MM-dd HH:mm:ss".
 */
public class FormulaEngine {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Object runFormula(String expression, Map<String, Object> variables) {
        Parser p = new Parser(expression, variables);
        Object v = p.expr();
        p.skip();
        if (p.pos < expression.length()) throw new RunFormulaException("unexpected '" + expression.substring(p.pos) + "'");
        return v;
    }

    private static final class Parser {
        private final String s;
        private final Map<String, Object> vars;
        private int pos;

        Parser(String s, Map<String, Object> vars) { this.s = s; this.vars = vars; }

        void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        Object expr() {
            Object v = term();
            while (true) {
                if (eat('+')) {
                    Object r = term();
                    v = v instanceof Number && r instanceof Number ? (Object) (num(v) + num(r)) : String.valueOf(v) + r;
                } else if (eat('-')) {
                    v = num(v) - num(term());
                } else {
                    return v;
                }
            }
        }

        Object term() {
            skip();
            if (pos >= s.length()) throw new RunFormulaException("missing operand");
            char c = s.charAt(pos);
            if (eat('(')) {
                Object v = expr();
                if (!eat(')')) throw new RunFormulaException("missing ')'");
                return v;
            }
            if (eat('-')) return -num(term());
            if (c == '"' || c == '\'') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) throw new RunFormulaException("unclosed text");
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            if (Character.isDigit(c)) {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                return Double.parseDouble(s.substring(start, pos));
            }
            if (Character.isLetter(c)) {
                int start = pos;
                while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) pos++;
                String name = s.substring(start, pos);
                if (!eat('(')) {
                    if (vars != null && vars.containsKey(name)) return vars.get(name);
                    throw new RunFormulaException("unknown variable " + name);
                }
                List<Object> args = new ArrayList<>();
                if (!eat(')')) {
                    do { args.add(expr()); } while (eat(','));
                    if (!eat(')')) throw new RunFormulaException("missing ')'");
                }
                return call(name, args);
            }
            throw new RunFormulaException("unexpected '" + c + "'");
        }

        Object call(String name, List<Object> a) {
            switch (name.toLowerCase()) {
                case "now": return new SimpleDateFormat(FORMAT).format(new Date());
                case "dateadd": {
                    Calendar cal = calendar(arg(a, 0, name));
                    cal.add(Calendar.SECOND, (int) Math.round(num(arg(a, 1, name)) * 86400));
                    return new SimpleDateFormat(FORMAT).format(cal.getTime());
                }
                case "weekday": return (double) calendar(arg(a, 0, name)).get(Calendar.DAY_OF_WEEK);
                case "monthday": return (double) calendar(arg(a, 0, name)).get(Calendar.DAY_OF_MONTH);
                case "left": {
                    String t = String.valueOf(arg(a, 0, name));
                    return t.substring(0, Math.min(t.length(), (int) num(arg(a, 1, name))));
                }
                case "right": {
                    String t = String.valueOf(arg(a, 0, name));
                    return t.substring(Math.max(0, t.length() - (int) num(arg(a, 1, name))));
                }
                default: throw new RunFormulaException("unknown function " + name);
            }
        }

        static Object arg(List<Object> a, int i, String name) {
            if (i >= a.size()) throw new RunFormulaException(name + " needs " + (i + 1) + " arguments");
            return a.get(i);
        }

        static Calendar calendar(Object date) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat(FORMAT).parse(String.valueOf(date)));
                return cal;
            } catch (ParseException e) {
                throw new RunFormulaException("not a date: " + date);
            }
        }

        static double num(Object v) {
            if (v instanceof Number) return ((Number) v).doubleValue();
            try {
                return Double.parseDouble(String.valueOf(v));
            } catch (NumberFormatException e) {
                throw new RunFormulaException("not a number: " + v);
            }
        }
    }
}
