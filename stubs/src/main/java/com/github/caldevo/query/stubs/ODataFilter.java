package com.github.caldevo.query.stubs;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Dataverse stand-in (not Dataverse): evaluates the $filter forms that the library writes:
 * eq, ne, gt, ge, lt, le; and, or, not, parentheses; contains, startswith, endswith.
 * Strings compare without case, as Dataverse does.
 */
final class ODataFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:([(),])|('(?:[^']|'')*')"
            + "|([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})"
            + "|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*))");
    private static final int PUNCT = 1, STRING = 2, GUID = 3, NUMBER = 4, WORD = 5;

    /**
     * token: {kind, text}
     */
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    private ODataFilter(String filter) {
        Matcher m = TOKEN.matcher(filter);
        for (int at = 0; at < filter.length(); at = m.end()) {
            m.region(at, filter.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("Syntax error at position " + at + " in $filter: " + filter);
            }
            for (int kind = PUNCT; kind <= WORD; kind++) {
                if (m.group(kind) != null) {
                    tokens.add(new String[]{String.valueOf(kind), m.group(kind)});
                }
            }
        }
    }

    /**
     * @throws IllegalArgumentException when the filter cannot be read
     */
    static Predicate<JSONObject> parse(String filter) {
        if (filter == null || filter.isBlank()) {
            return record -> true;
        }
        ODataFilter parser = new ODataFilter(filter.strip());
        Predicate<JSONObject> predicate = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw parser.error();
        }
        return predicate;
    }

    /**
     * Orders values, nulls first; numbers by value, anything else by its text without case.
     */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private Predicate<JSONObject> or() {
        Predicate<JSONObject> left = and();
        while (accept("or")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<JSONObject> and() {
        Predicate<JSONObject> left = unary();
        while (accept("and")) {
            left = left.and(unary());
        }
        return left;
    }

    private Predicate<JSONObject> unary() {
        if (accept("not")) {
            return unary().negate();
        }
        if (accept("(")) {
            Predicate<JSONObject> inner = or();
            expect(")");
            return inner;
        }
        String function = peek();
        // Dataverse's $filter also accepts forms this parser does not read, such as the any and
        // all lambda operators or date functions like year. Here they raise
        // IllegalArgumentException: a slash fails the tokenizer, and an unknown function name is
        // read as a property and then fails as an operator.
        if (function.matches("contains|startswith|endswith")) {
            pos++;
            expect("(");
            Function<JSONObject, Object> property = operand();
            expect(",");
            Function<JSONObject, Object> text = operand();
            expect(")");
            return record -> {
                Object value = property.apply(record);
                Object part = text.apply(record);
                if (value == null || part == null) {
                    return false;
                }
                String v = value.toString().toLowerCase();
                String p = part.toString().toLowerCase();
                return "contains".equals(function) ? v.contains(p) : "startswith".equals(function) ? v.startsWith(p) : v.endsWith(p);
            };
        }
        Function<JSONObject, Object> left = operand();
        String op = peek();
        pos++;
        Function<JSONObject, Object> right = operand();
        Predicate<Integer> holds;
        switch (op) {
            case "eq": holds = c -> c == 0; break;
            case "ne": holds = c -> c != 0; break;
            case "gt": holds = c -> c > 0; break;
            case "ge": holds = c -> c >= 0; break;
            case "lt": holds = c -> c < 0; break;
            case "le": holds = c -> c <= 0; break;
            default: pos--; throw error();
        }
        boolean nullable = op.equals("eq") || op.equals("ne");
        return record -> {
            Object a = left.apply(record);
            Object b = right.apply(record);
            return (nullable || a != null && b != null) && holds.test(compare(a, b));
        };
    }

    private Function<JSONObject, Object> operand() {
        if (pos >= tokens.size()) {
            throw error();
        }
        String[] token = tokens.get(pos++);
        String text = token[1];
        switch (Integer.parseInt(token[0])) {
            case STRING: return record -> text.substring(1, text.length() - 1).replace("''", "'");
            case GUID: return record -> text;
            case NUMBER: return record -> new BigDecimal(text);
            case WORD:
                if (text.matches("true|false")) {
                    return record -> Boolean.valueOf(text);
                }
                return "null".equals(text) ? record -> null : record -> record.get(text);
            default: pos--; throw error();
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos)[1] : "";
    }

    private boolean accept(String text) {
        if (peek().equals(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String text) {
        if (!accept(text)) {
            throw error();
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Syntax error at '" + peek() + "' (token " + (pos + 1) + ") in $filter");
    }
}
