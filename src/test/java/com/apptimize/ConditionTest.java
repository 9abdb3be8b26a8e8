/*
 * Tests Condition evaluation against one fixed ExperimentContext, with three-valued results: true,
 * false, or null when the comparison cannot be made. cond builds a condition straight from the
 * operator, value source and value, taking the value type from typeForOperator. eval pairs it with
 * a property read by StringKeyValue. Other tests cover composites, key lookups, error paths and
 * ObjectComparator's number-tolerant equality.
 */
package com.apptimize;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    // the wire names are hidden, so parse yields only INVALID conditions: build the others directly
    static Condition cond(Operator op, ValueSource source, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, EvalContext.class);
        c.setAccessible(true);
        return c.newInstance(Condition.typeForOperator(op), source, op, value, null);
    }

    static Boolean eval(Operator op, String property, Object value) throws Exception {
        return cond(op, new StringKeyValue(property), value).evaluate(context());
    }

    /**
     * Properties hold an int, a numeric string, a mixed-case string, two booleans and a set. In
     * the config lookup, nothing exists with a null value, and broken claims to exist but throws
     * on read, to test lookup failures.
     */
    static ExperimentContext context() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("n", 5);
        props.put("ns", "5.0");
        props.put("s", "Abc");
        props.put("on", true);
        props.put("off", false);
        props.put("tags", new HashSet<String>(Arrays.asList("a", "b")));
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("version", "1.10");
        final Map<String, Object> config = new HashMap<String, Object>();
        config.put("set", 1);
        config.put("nothing", null);
        KeyLookup lookup = new KeyLookup() {
            public boolean containsKey(String key) {
                return config.containsKey(key) || key.equals("broken");
            }

            public Object getValue(String key) {
                if (key.equals("broken")) {
                    throw new IllegalStateException();
                }
                return config.get(key);
            }

            public Map<String, Object> getAll() {
                return config;
            }
        };
        return new ExperimentContext(lookup, attrs, props, new HashMap<String, Boolean>(),
                new ArrayList<Map<String, Object>>(), new HashMap<String, Set<String>>(), new ProviderState(), 1);
    }

    /**
     * String comparisons and regexes ignore case, while ordering on strings, a bad pattern, a
     * number against a string property, and a missing property all give null.
     */
    @Test
    public void singleValuesCompareByType() throws Exception {
        assertEquals(true, eval(Operator.EQUALS, "s", "aBC"));
        assertEquals(false, eval(Operator.NOT_EQUALS, "s", "abc"));
        assertNull(eval(Operator.GREATER_THAN, "s", "abc"));
        assertEquals(true, eval(Operator.MATCHES, "s", "a.C"));
        assertEquals(true, eval(Operator.NOT_MATCHES, "s", "x.*"));
        assertNull(eval(Operator.MATCHES, "s", "("));
        assertNull(eval(Operator.EQUALS, "s", 5));
        assertNull(eval(Operator.EQUALS, "missing", "x"));

        // Numbers compare across int, long and double with a small tolerance (5 equals 5.000000001
        // but not 5.1), and numeric strings on either side are converted; five is not a number, so
        // null.
        assertEquals(true, eval(Operator.EQUALS, "n", 5.000000001));
        assertEquals(true, eval(Operator.NOT_EQUALS, "n", 5.1));
        assertEquals(true, eval(Operator.GREATER_THAN, "n", 4));
        assertEquals(false, eval(Operator.GREATER_THAN, "n", 5));
        assertEquals(true, eval(Operator.GREATER_THAN_OR_EQUAL, "n", 5));
        assertEquals(true, eval(Operator.LESS_THAN, "n", 6L));
        assertEquals(false, eval(Operator.LESS_THAN_OR_EQUAL, "n", 4.5));
        assertEquals(true, eval(Operator.EQUALS, "n", "5"));
        assertEquals(true, eval(Operator.LESS_THAN, "ns", 6));
        assertNull(eval(Operator.EQUALS, "n", "five"));
        assertNull(eval(Operator.MATCHES, "n", 5));

        // Booleans support IS_TRUE and, with the value passed here, EQUALS, which then returns the
        // boolean itself; NOT_EQUALS with it, or EQUALS with yes, gives null.
        assertEquals(true, eval(Operator.IS_TRUE, "on", null));
        assertEquals(false, eval(Operator.IS_TRUE, "off", null));
        assertEquals(true, eval(Operator.EQUALS, "on", ""));
        assertEquals(false, eval(Operator.EQUALS, "off", ""));
        assertNull(eval(Operator.NOT_EQUALS, "on", ""));
        assertNull(eval(Operator.EQUALS, "on", "yes"));

        // A ContextSource whose EvalContext holds only nulls cannot be ordered against 1.9, giving
        // null; a LiteralSource compares its own text, ignoring case.
        ValueSource version = new ContextSource("version", new EvalContext(null, null, null, null, null));
        assertNull(cond(Operator.GREATER_THAN, version, "1.9").evaluate(context()));
        assertEquals(true, cond(Operator.EQUALS, new LiteralSource("X"), "x").evaluate(context()));
    }

    @Test
    public void collectionsAndMapJoins() throws Exception {
        // IN is true on any match under the same type rules, so 5 finds 5.0. With no match, a null
        // element makes the result null, but a later match still wins; a null list gives null.
        assertEquals(true, eval(Operator.IN, "s", Arrays.asList("x", "abc")));
        assertEquals(true, eval(Operator.IN, "n", Arrays.<Object>asList("4", 5.0)));
        assertEquals(false, eval(Operator.IN, "s", Arrays.asList("x", "y")));
        assertNull(eval(Operator.IN, "s", Arrays.asList("x", null)));
        assertEquals(true, eval(Operator.IN, "s", Arrays.asList(null, "Abc")));
        assertEquals(true, eval(Operator.NOT_IN, "s", Arrays.asList("x")));
        assertNull(eval(Operator.IN, "s", null));

        // CONTAINS is true when the sets share an element: b is in both, c only in one.
        assertEquals(true, eval(Operator.CONTAINS, "tags", new HashSet<String>(Arrays.asList("b", "c"))));
        assertEquals(false, eval(Operator.CONTAINS, "tags", new HashSet<String>(Arrays.asList("c"))));

        Map<String, Object> row1 = new HashMap<String, Object>();
        row1.put("plan", "free");
        Map<String, Object> row2 = new HashMap<String, Object>();
        row2.put("plan", "pro");
        row2.put("seats", 3);
        final List<Map<String, Object>> rows = Arrays.asList(row1, row2);
        // A source that resolves to a list of row maps, so MAP_JOIN can be tested without a real
        // join.
        ValueSource joined = new ValueSource(null) {
            public Object resolve(ExperimentContext context) {
                return rows;
            }

            public void writeTo(JSONObject json) {
            }

            public void logKey() {
            }
        };
        Map<String, Object> wanted = new HashMap<String, Object>();
        wanted.put("plan", "pro");
        wanted.put("seats", 3.0);
        // True because the second row has every wanted entry, with 3 matching 3.0; a value of 4
        // matches no row.
        assertEquals(true, cond(Operator.MAP_JOIN, joined, wanted).evaluate(context()));
        wanted.put("seats", 4);
        assertEquals(false, cond(Operator.MAP_JOIN, joined, wanted).evaluate(context()));
        // Against a MapLookupValue source in this context the join gives null.
        assertNull(cond(Operator.MAP_JOIN, new MapLookupValue("k"), wanted).evaluate(context()));
    }

    @Test
    public void compositesAndLeavesUseThreeValuedLogic() throws Exception {
        Condition yes = cond(Operator.EQUALS, new StringKeyValue("n"), 5);
        Condition no = cond(Operator.EQUALS, new StringKeyValue("n"), 6);
        Condition unknown = cond(Operator.EQUALS, new StringKeyValue("missing"), 6);
        ExperimentContext ctx = context();
        // ALL is false if any child is false even beside an unknown, otherwise null if any child
        // is unknown; ANY mirrors this with true, and a null child counts as unknown.
        assertEquals(true, cond(Operator.ALL, null, Arrays.asList(yes, yes)).evaluate(ctx));
        assertEquals(false, cond(Operator.ALL, null, Arrays.asList(unknown, no)).evaluate(ctx));
        assertNull(cond(Operator.ALL, null, Arrays.asList(yes, unknown)).evaluate(ctx));
        assertEquals(true, cond(Operator.ANY, null, Arrays.asList(unknown, yes)).evaluate(ctx));
        assertNull(cond(Operator.ANY, null, Arrays.asList(no, null)).evaluate(ctx));
        assertEquals(false, cond(Operator.ANY, null, Arrays.asList(no, no)).evaluate(ctx));
        // NOT needs exactly one child: two give null, as does an empty ALL.
        assertEquals(true, cond(Operator.NOT, null, Arrays.asList(no)).evaluate(ctx));
        assertNull(cond(Operator.NOT, null, Arrays.asList(unknown)).evaluate(ctx));
        assertNull(cond(Operator.NOT, null, Arrays.asList(yes, no)).evaluate(ctx));
        assertNull(cond(Operator.ALL, null, Collections.emptyList()).evaluate(ctx));
        // IF treats unknown as true; UNLESS inverts a known child.
        assertEquals(true, cond(Operator.IF, null, Arrays.asList(unknown)).evaluate(ctx));
        assertEquals(true, cond(Operator.IF, null, Arrays.asList(yes)).evaluate(ctx));
        assertEquals(false, cond(Operator.IF, null, Arrays.asList(no)).evaluate(ctx));
        assertEquals(true, cond(Operator.UNLESS, null, Arrays.asList(no)).evaluate(ctx));
        assertEquals(false, cond(Operator.UNLESS, null, Arrays.asList(yes)).evaluate(ctx));

        // These operators take a config key as their value. EXISTS only needs the key present, so
        // nothing passes though its value is null, while DEFINED needs a non-null value that can
        // be read, so broken, which throws, is false.
        assertEquals(true, cond(Operator.DEFINED, null, "set").evaluate(ctx));
        assertEquals(true, cond(Operator.UNDEFINED, null, "nothing").evaluate(ctx));
        assertEquals(true, cond(Operator.EXISTS, null, "nothing").evaluate(ctx));
        assertEquals(true, cond(Operator.NOT_EXISTS, null, "absent").evaluate(ctx));
        assertEquals(false, cond(Operator.DEFINED, null, "broken").evaluate(ctx));
        assertEquals(false, cond(Operator.DEFAULT, null, "set").evaluate(ctx));
        assertEquals(true, cond(Operator.NON_DEFAULT, null, "set").evaluate(ctx));
        // A null key is undefined, and a key that is not a string does not exist.
        assertEquals(true, cond(Operator.UNDEFINED, null, null).evaluate(ctx));
        assertEquals(false, cond(Operator.EXISTS, null, 3).evaluate(ctx));
    }

    @Test
    public void errorPaths() throws Exception {
        ExperimentContext ctx = context();
        // An empty JSON object parses to an INVALID condition that evaluates to null, while the
        // second object, with its one entry x, throws JSONException.
        Condition parsed = Condition.parse(new JSONObject(), null);
        assertNull(parsed.evaluate(ctx));
        assertEquals(Operator.INVALID, Condition.parseOperator(""));
        assertEquals(ValueType.INVALID, Condition.typeForOperator(Operator.INVALID));
        try {
            Condition.parse(new JSONObject().put("", "x"), null);
            fail();
        } catch (JSONException expected) {
        }
        // A null value source gives null, yet describeAll still describes that condition.
        assertNull(cond(Operator.EQUALS, null, "x").evaluate(ctx));
        assertEquals(1, Condition.describeAll(Arrays.asList(cond(Operator.EQUALS, null, "x")), ctx).length());

        // getKeys on a MAP_JOIN throws ConditionException, also when nested in ANY; a plain
        // property condition has no keys.
        Condition join = cond(Operator.MAP_JOIN, new MapLookupValue("k"), new HashMap<String, Object>());
        try {
            join.getKeys(ctx);
            fail();
        } catch (ConditionException expected) {
        }
        try {
            cond(Operator.ANY, null, Arrays.asList(join)).getKeys(ctx);
            fail();
        } catch (ConditionException expected) {
        }
        assertTrue(cond(Operator.EQUALS, new StringKeyValue("n"), 5).getKeys(ctx).isEmpty());
    }

    /**
     * Numbers compare equal within a tolerance that admits 1 against 1.00001 but not 1.001, also
     * inside lists and nested maps; lists must match in length and order.
     */
    @Test
    public void deepEqualityToleratesNumberTypes() {
        Map<String, Object> a = new HashMap<String, Object>();
        a.put("n", 1);
        a.put("list", Arrays.<Object>asList(1L, "x", Collections.singletonMap("k", 2.0)));
        Map<String, Object> b = new HashMap<String, Object>();
        b.put("n", 1.00001);
        b.put("list", Arrays.<Object>asList(1.0, "x", Collections.singletonMap("k", 2)));
        assertTrue(ObjectComparator.deepEquals(a, b));
        // mapsEqual needs the same key set, so a map missing list differs.
        assertFalse(ObjectComparator.mapsEqual(a, Collections.<String, Object>singletonMap("n", 1)));
        b.put("n", 1.001);
        assertFalse(ObjectComparator.deepEquals(a, b));
        assertFalse(ObjectComparator.deepEquals(Arrays.asList(1, 2), Arrays.asList(1, 2, 3)));
        assertFalse(ObjectComparator.deepEquals(Arrays.asList(1, 2), Arrays.asList(2, 1)));

        // deepEquals treats a key mapped to null like a missing key, while mapsEqual does not,
        // though mapsEqual keeps the number tolerance.
        Map<String, Object> withNull = new HashMap<String, Object>();
        withNull.put("k", null);
        assertTrue(ObjectComparator.deepEquals(withNull, new HashMap<String, Object>()));
        assertFalse(ObjectComparator.mapsEqual(withNull, new HashMap<String, Object>()));
        Map<String, Object> other = new HashMap<String, Object>();
        other.put("k", 1.00001);
        Map<String, Object> one = new HashMap<String, Object>();
        one.put("k", 1);
        assertTrue(ObjectComparator.mapsEqual(one, other));
        assertFalse(ObjectComparator.mapsEqual(withNull, one));
        assertTrue(ObjectComparator.equalsNullSafe(null, null));
        assertFalse(ObjectComparator.equalsNullSafe(null, "a"));
    }
}
