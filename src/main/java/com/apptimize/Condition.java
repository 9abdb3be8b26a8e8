/*
 * Parses JSON condition trees into Condition nodes, evaluates them against an ExperimentContext,
 * writes them back to JSON, and gathers key URLs for map-lookup sources. parse reads the operator
 * and uses the static operator table to choose a value shape. It then builds that value (child
 * conditions, a list, a set, a map or a single value) and attaches the left-hand source the object
 * names. evaluate dispatches on the shape: source-based shapes resolve the source and compare,
 * composites recurse into children, and leaves look names up in the config. Results are
 * three-valued, with null meaning undecided, and JSON field names, log text and the
 * compareVersions pattern come from a static table filled at class load.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only by parse, and their fields are assigned only in the constructor, so
 * one parsed tree can be evaluated repeatedly against different contexts.
 */
public class Condition
{
    /**
     * Built through decode, which does not read the string table, so it can be compiled before the
     * table further down is filled; compareVersions parses each of its matches as an int.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    /**
     * Gives each operator the shape of its right-hand value: parse uses the shape to pick which
     * JSON field to read and how to convert it, and evaluate uses it to pick the evaluation path.
     * An operator missing here gets ValueType.INVALID from typeForOperator.
     */
    private final static Map<Operator, ValueType> operatorTypes = new HashMap<>();

    static
    {
        //
        // Single Operators
        //
        operatorTypes.put(Operator.EQUALS                , ValueType.SINGLE   );
        operatorTypes.put(Operator.NOT_EQUALS            , ValueType.SINGLE   );
        operatorTypes.put(Operator.MATCHES               , ValueType.SINGLE   );
        operatorTypes.put(Operator.NOT_MATCHES           , ValueType.SINGLE   );
        operatorTypes.put(Operator.GREATER_THAN          , ValueType.SINGLE   );
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL , ValueType.SINGLE   );
        operatorTypes.put(Operator.LESS_THAN             , ValueType.SINGLE   );
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL    , ValueType.SINGLE   );
        operatorTypes.put(Operator.IS_TRUE               , ValueType.SINGLE   );
        // MAP_JOIN sits with the single operators but gets the MAP shape, so its value is a JSON
        // object and it is evaluated by evaluateInMaps.
        operatorTypes.put(Operator.MAP_JOIN              , ValueType.MAP      );

        //
        // Array Operators
        //
        operatorTypes.put(Operator.IN                    , ValueType.ARRAY    );
        operatorTypes.put(Operator.NOT_IN                , ValueType.ARRAY    );

        //
        // Set Operators
        //
        operatorTypes.put(Operator.CONTAINS              , ValueType.SET      );

        //
        // Composite Operators
        //
        operatorTypes.put(Operator.ALL                   , ValueType.COMPOSITE);
        operatorTypes.put(Operator.ANY                   , ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT                   , ValueType.COMPOSITE);
        operatorTypes.put(Operator.IF                    , ValueType.COMPOSITE);
        operatorTypes.put(Operator.UNLESS                , ValueType.COMPOSITE);

        //
        // Leaf Operators
        //
        operatorTypes.put(Operator.UNDEFINED             , ValueType.LEAF     );
        operatorTypes.put(Operator.DEFINED               , ValueType.LEAF     );
        operatorTypes.put(Operator.EXISTS                , ValueType.LEAF     );
        operatorTypes.put(Operator.NOT_EXISTS            , ValueType.LEAF     );
        operatorTypes.put(Operator.DEFAULT               , ValueType.LEAF     );
        operatorTypes.put(Operator.NON_DEFAULT           , ValueType.LEAF     );

    }

    static final String logTag = Condition.class.getSimpleName();

    private Condition(ValueType valueType, ValueSource valueSource, Operator operator, Object value, EvalContext context)
    {
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }


    //
    // Parsing
    //

    public static Condition parse(JSONObject o, EvalContext evalContext) throws JSONException
    {
        // Each source field that is present replaces the one chosen before it, but the count check
        // near the end rejects objects that supply more than one. A condition with no source keeps
        // null here, and evaluate then returns null for source-based shapes.
        ValueSource valueSource = null;

        String literalValue = o.optString(strings[26], null);
        if (literalValue != null) {
            valueSource = new LiteralSource(literalValue);
        }

        String template = o.optString(strings[19], null);
        if (template != null) {
            valueSource = new TemplateSource(template);
        }

        String contextPropertyName = o.optString(strings[25], null);
        if (contextPropertyName != null) {
            valueSource = new StringKeyValue(contextPropertyName);
        }

        String attributeName = o.optString(strings[28], null);
        if (attributeName != null) {
            valueSource = new ContextSource(attributeName, evalContext);
        }

        String mapJoinKey = o.optString(strings[21], null);
        if (mapJoinKey != null) {
            valueSource = new MapLookupValue(mapJoinKey);
        }

        String operatorName = o.optString(strings[20]);
        // An unrecognised name gives Operator.INVALID, so typeForOperator yields ValueType.INVALID
        // and evaluate returns null for this node.
        Operator operator = parseOperator(operatorName);
        ValueType valueType = typeForOperator(operator);

        Object value = null;

        // Children are parsed recursively, and a child that fails is stored as a null entry
        // instead of failing the parent. Positions are kept, and evaluateComposite treats such
        // entries as unknown.
        if (valueType == ValueType.COMPOSITE)  {
            JSONArray valuesArray = o.optJSONArray(strings[27]);
            if (valuesArray != null) {
                List<Condition> values = new ArrayList<>();
                for (int i = 0; i != valuesArray.length(); i++) {
                    try {
                        Condition condition = parse(valuesArray.getJSONObject(i), evalContext);
                        values.add(condition);
                    } catch (Exception e) {
                        values.add(null);
                    }
                }
                value = Collections.unmodifiableList(values);
            }
        }
        else if (valueType == ValueType.ARRAY) {
            // Only strings and numbers are kept; JSON nulls and any other type become null
            // entries. For example [true, "a"] is stored as [null, "a"], which makes an IN test on
            // "b" unknown rather than false.
            JSONArray valuesArray = o.optJSONArray(strings[33]);
            if (valuesArray != null) {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i != valuesArray.length(); i++) {
                    if (valuesArray.isNull(i)) {
                        values.add(null);
                    }
                    else {
                        Object arrayValue = valuesArray.get(i);
                        if (arrayValue instanceof String || arrayValue instanceof Number) {
                            values.add(valuesArray.get(i));
                        }
                        else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(values);
            }
        }
        else if (valueType == ValueType.SET && operator == Operator.CONTAINS) {
            // Numbers are stored as their toString text so they can meet strings in the resolved
            // set. An Integer 5 becomes "5", but a Double 5.0 becomes "5.0", so the two do not
            // meet.
            JSONArray valuesArray = o.optJSONArray(strings[29]);
            if (valuesArray != null) {
                Set<String> values = new HashSet<>();
                for (int i = 0; i != valuesArray.length(); i++) {
                    if (valuesArray.isNull(i)) {
                        values.add(null);
                    }
                    else {
                        Object arrayValue = valuesArray.get(i);
                        if (arrayValue instanceof String) {
                            values.add((String) valuesArray.get(i));
                        }
                        else if (arrayValue instanceof Integer || arrayValue instanceof Number) {
                            values.add(valuesArray.get(i).toString());
                        }
                        else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(values);
            }
        }
        else if (valueType == ValueType.MAP && operator == Operator.MAP_JOIN) {
            // A missing or non-object field leaves value null, and evaluateInMaps then returns
            // null.
            JSONObject mapObject = o.optJSONObject(strings[30]);

            if (mapObject != null) {
                Map map = FileUtils.toTypedMap(JsonUtil.toMap(mapObject), String.class);
                //noinspection unchecked
                value = Collections.unmodifiableMap(map);
            }
        }
        else {
            // A right-hand value is kept only when it is a string or a number; anything else, such
            // as a JSON boolean, becomes null. evaluateLeaf treats that null as a missing name,
            // and compareValues treats it as a missing right side.
            if (valueType == ValueType.SINGLE || valueType == ValueType.LEAF)
            {
                if (!o.isNull(strings[31])) {
                    value = o.get(strings[24]);
                    if (!(value instanceof String || value instanceof Number)) {
                        value = null;
                    }

                }
            } else {
                // Given the operator table, only ValueType.INVALID reaches this branch; the raw
                // field is stored unconverted, and evaluate never reads it for that shape.
                Logger3.debug(logTag, strings[32]);
                value = o.opt(strings[23]);
            }
        }

        // The check runs after the value has been built, so an object that names several sources
        // throws even when its value parsed; inside a composite, the catch in the parent turns it
        // into a null entry.
        int valueSources = FileUtils.countNonNull(literalValue, template, contextPropertyName, attributeName, mapJoinKey);
        if (valueSources > 1) {
            throw new JSONException(strings[22]);
        }

        return new Condition(valueType, valueSource, operator, value, evalContext);
    }

    public JSONObject toJson() throws JSONException
    {
        // Writes the source through its own writeTo, then the operator name, then the value under
        // the field that matches its shape, so parse can read the result back. A child stored as
        // null is written as JSON null; when re-parsed, getJSONObject fails on it and the child
        // becomes a null entry again.
        JSONObject root = new JSONObject();

        if (valueSource != null) {
            valueSource.writeTo(root);
        }

        root.put(strings[83], operatorName(operator));

        if (value == null) {
            // No right-hand value to serialize
            return root;
        }

        if (valueType == ValueType.COMPOSITE) {
            @SuppressWarnings("unchecked") List<Condition> conditions = (List<Condition>) value;
            JSONArray conditionsJson = new JSONArray();
            for (Condition condition : conditions) {
                if (condition == null) {
                    conditionsJson.put(JSONObject.NULL);
                } else {
                    conditionsJson.put(condition.toJson());
                }
            }
            root.put(strings[81], conditionsJson);
        }
        else if (valueType == ValueType.ARRAY) {
            @SuppressWarnings("unchecked") List<Object> values = (List<Object>) value;
            JSONArray valuesJson = new JSONArray();
            for (Object o : values) {
                valuesJson.put(o);
            }
            root.put(strings[80], valuesJson);
        }
        else if (valueType == ValueType.SET) {
            @SuppressWarnings("unchecked") Set<String> values = (Set<String>) value;
            JSONArray valuesJson = new JSONArray();
            for (Object o : values) {
                valuesJson.put(o);
            }
            root.put(strings[85], valuesJson);
        }
        else if (valueType != ValueType.MAP || operator != Operator.MAP_JOIN) {
            root.put(strings[82], value);
        }
        else {
            Map map = (Map) value;
            root.put(strings[84], new JSONObject(map));
        }

        return root;
    }

    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    public JSONObject describe(ExperimentContext experimentContext)
    {
        // Only SINGLE and ARRAY conditions are described; other shapes return null and describeAll
        // drops them. The serialized form gains the resolved left-hand value, and when there is no
        // source the key is left out, because org.json's put with a null value removes the key.
        if (valueType != ValueType.SINGLE && valueType != ValueType.ARRAY) {
            return null;
        }
        try {
        JSONObject conditionDescription = toJson();
        conditionDescription.put(strings[0], valueSource == null ? null : resolveValue(experimentContext));
        return conditionDescription;
        } catch (JSONException e) {
            Logger3.error(logTag, strings[0], e);
            return null;
        }
    }

    public static Set<Condition> matchingConditions(List<Condition> conditions, ExperimentContext experimentContext)
    {
        // A condition counts only when it evaluates to TRUE; FALSE and null results are both left
        // out. Condition does not override equals or hashCode, so the set compares by identity.
        Set<Condition> results = new HashSet<>();
        for (Condition condition : conditions) {
            Boolean conditionResult = condition.evaluate(experimentContext);
            if (conditionResult != null && conditionResult) {
                results.add(condition);
            }
        }
        return results;
    }

    public static Set<Condition> nonMatchingConditions(List<Condition> conditions, ExperimentContext experimentContext)
    {
        // A condition whose result was null lands here together with those that were FALSE,
        // because only TRUE results are removed.
        Set<Condition> results = new HashSet<>(conditions);
        results.removeAll(matchingConditions(conditions, experimentContext));
        return results;
    }

    public static JSONArray describeAll(Collection<Condition> conditions, ExperimentContext experimentContext)
    {
        // Skips every condition that describe returns null for, so the array can be shorter than
        // the input.
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject description = condition.describe(experimentContext);
            if (description != null) {
                json.put(description);
            }
        }
        return json;
    }

    public Boolean evaluate(ExperimentContext experimentContext)
    {
        // Null means undecided: an invalid operator, a missing source or value, or mismatched
        // types. Callers such as matchingConditions count it as no match, and evaluateComposite
        // combines it with three-valued rules.
        if (valueType == ValueType.INVALID) {
            Logger3.debug(logTag, strings[66]);
            return null;
        }

        if (valueType == ValueType.SINGLE
                || valueType == ValueType.ARRAY
                || valueType == ValueType.MAP
                || valueType == ValueType.SET) {
            if (valueSource == null) {
                Logger3.error(logTag, strings[68]);
                return null;
            }

            // The source reports its case sensitivity, and only the single and list paths pass it
            // on to string comparison. A source that resolves to null makes the whole node null.
            boolean caseSensitive = valueSource.isCaseSensitive(experimentContext);
            Object resolvedValue = resolveValue(experimentContext);

            if (resolvedValue == null) {
                return null;
            }

            if (valueType == ValueType.SINGLE) {
                return evaluateSingle(resolvedValue, caseSensitive);
            }
            else if (valueType == ValueType.ARRAY){
                return evaluateInList(resolvedValue, caseSensitive);
            }
            else if (valueType == ValueType.SET) {
                return evaluateInSet(resolvedValue);
            }
            else {
                return evaluateInMaps(resolvedValue);
            }
        }
        else if (valueType == ValueType.COMPOSITE) {
            return evaluateComposite(experimentContext);
        }
        else if (valueType == ValueType.LEAF) {
            // Leaf operators ignore the source and treat their value as a name in the context's
            // config.
            return evaluateLeaf(experimentContext.getConfig());
        }

        Logger3.warn(logTag, strings[67] + valueType);

        return null;
    }

    private Boolean evaluateSingle(Object resolvedValue, boolean caseSensitive)
    {
        // Guards against a call for another shape, where value would hold a list, set or map
        // instead of a single value.
        if (valueType != ValueType.SINGLE) {
            throw new IllegalStateException();
        }

        if (resolvedValue == null) {
            Logger3.debug(logTag, strings[54]);
            return null;
        }

        return compareValues(resolvedValue, operator, value, caseSensitive);
    }

    private static Boolean compareValues(Object leftObject, Operator operator, Object rightObject, boolean caseSensitive)
    {
        // Mixed number and string pairs are first coerced: a string side that parses as a double
        // becomes a number. With left Integer 3 and right "3.0", the right becomes 3.0 and EQUALS
        // goes to compareDoubles and gives TRUE. With right "abc", parsing fails, the right stays
        // a string, and the number path returns null.
        if (leftObject == null) {
            return null;
        }

        if (leftObject instanceof Number && rightObject instanceof String)
        {
            try
            {
                // If we can, automatically convert the string to a number
                rightObject = Double.valueOf((String) rightObject);
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        if (leftObject instanceof String && rightObject instanceof Number)
        {
            try
            {
                // If we can, automatically convert the string to a number
                leftObject = Double.valueOf((String) leftObject);
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        // Once both sides are strings the work goes to compareStrings; a missing or non-string
        // right side gives null.
        if (leftObject instanceof String)
        {
            if (rightObject == null)
            {
                Logger3.warn(logTag, strings[59]);
                return null;
            }

            if (!(rightObject instanceof String))
            {
                Logger3.warn(logTag, strings[63] + rightObject + strings[61] + rightObject.getClass() + strings[65]);
                return null;
            }

            return compareStrings((String) leftObject, operator, (String) rightObject, caseSensitive);
        }

        if (leftObject instanceof Number)
        {
            if (rightObject == null)
            {
                Logger3.warn(logTag, strings[56]);
                return null;
            }

            if (!(rightObject instanceof Number))
            {
                Logger3.warn(logTag, strings[57]  + rightObject + strings[60] + rightObject.getClass() + strings[62]);
                return null;
            }

            return compareDoubles(((Number) leftObject).doubleValue(), operator, ((Number) rightObject).doubleValue());
        }

        // A Boolean left side is compared with a right-hand string that must equal one of two
        // table entries. compareBooleans supports only EQUALS, so IS_TRUE with a right value
        // present also returns null.
        if (leftObject instanceof Boolean)
        {
            // With no right-hand value the boolean itself is the result
            if (rightObject == null && operator == Operator.IS_TRUE)
            {
                return (Boolean) leftObject;
            }

            if (!(rightObject instanceof String))   // the right-hand value comes through as a string
            {
                return null;
            }

            Boolean rhs;

            if (rightObject.equals(strings[58]))
            {
                rhs = true;
            }
            else if (rightObject.equals(strings[64]))
            {
                rhs = false;
            }
            else
            {
                Logger3.warn(logTag, strings[55] + rightObject);
                return null;
            }

            return compareBooleans((Boolean) leftObject, operator, rhs);
        }

        // Unsupported value type
        return null;
    }

    private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs)
    {
        Logger3.verbose(logTag, strings[36] + operatorName(operator) + strings[37] + lhs + strings[34] + rhs);

        // NOT_EQUALS and ordered operators log a warning and give null for booleans.
        if (operator != Operator.EQUALS)
        {
            Logger3.warn(logTag, strings[35] + operator);
            return null;
        }

        return lhs == rhs;
    }

    private static Boolean compareDoubles(double lhs, Operator operator, double rhs)
    {
        Logger3.verbose(logTag, strings[45] + operatorName(operator) + strings[44] + lhs + strings[43] + rhs);

        // Values closer than 1e-8 count as equal, which absorbs rounding. Example: 0.1 + 0.2 gives
        // 0.30000000000000004, whose difference from 0.3 is about 5.6e-17, so EQUALS is TRUE and
        // GREATER_THAN is FALSE. The _OR_EQUAL forms compare against the opposite-signed epsilon
        // so that near-equal values pass them.
        final double epsilon = 0.00000001;

        double difference = lhs - rhs;

        if (operator == Operator.EQUALS) { return Math.abs(difference) < epsilon; }
        if (operator == Operator.NOT_EQUALS) { return Math.abs(difference) > epsilon; }
        if (operator == Operator.GREATER_THAN) { return (difference > epsilon); }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) { return (difference > -epsilon); }
        if (operator == Operator.LESS_THAN) { return (difference < -epsilon); }
        if (operator == Operator.LESS_THAN_OR_EQUAL) { return (difference < epsilon); }

        // Operators with no numeric meaning, such as MATCHES or IS_TRUE, give null.
        return null;
    }

    private static Boolean compareStrings(String lhs, Operator operator, String rhs, boolean caseSensitive)
    {
        Logger3.verbose(logTag, strings[78] + operatorName(operator) + strings[79] + lhs + strings[77] + rhs);

        // The right side is the pattern, and regexMatches requires it to match the whole left
        // string, ignoring case whatever the source reports. "Pixel 7" MATCHES "pixel.*" is TRUE,
        // but "Pixel 7" MATCHES "pixel" is FALSE.
        if (operator == Operator.MATCHES) {
            return regexMatches(lhs, rhs);
        }
        else if (operator == Operator.NOT_MATCHES) {
            Boolean result = regexMatches(lhs, rhs);
            return result == null ? null : !result;
        }

        // Compare as sequences of version numbers
        if (caseSensitive) {
            // A NumberFormatException from compareVersions, such as a numeric part too large for
            // int, is logged and ends as null, as does any operator not listed here.
            try {
                if (operator == Operator.EQUALS) { return compareVersions(lhs, rhs) == 0; }
                if (operator == Operator.NOT_EQUALS) { return compareVersions(lhs, rhs) != 0; }
                if (operator == Operator.GREATER_THAN) { return compareVersions(lhs, rhs) > 0; }
                if (operator == Operator.GREATER_THAN_OR_EQUAL) { return compareVersions(lhs, rhs) >= 0; }
                if (operator == Operator.LESS_THAN) { return compareVersions(lhs, rhs) < 0; }
                if (operator == Operator.LESS_THAN_OR_EQUAL) { return compareVersions(lhs, rhs) <= 0; }
            } catch (NumberFormatException e) {
                Logger3.error(logTag, strings[76], e);
            }

            return null;
        }

        // Case-insensitive sources support only equality, checked on lowercased copies; ordered
        // operators give null for them.
        if (operator == Operator.EQUALS) { return lhs.toLowerCase().equals(rhs.toLowerCase()); }
        if (operator == Operator.NOT_EQUALS) { return !lhs.toLowerCase().equals(rhs.toLowerCase()); }

        return null;
    }

    private static Boolean regexMatches(String value, String pattern)
    {
        try
        {
            // Compiled on every call. An invalid pattern is logged and gives null, which
            // NOT_MATCHES passes through instead of negating.
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            return regex.matcher(value).matches();
        }
        catch (PatternSyntaxException e)
        {
            Logger3.error(logTag, strings[70] + pattern);
            return null;
        }
    }


    //
    // Keys
    //

    private void collectKeys(Set<String> keys, ExperimentContext experimentContext) throws ConditionException, MalformedURLException, UnsupportedEncodingException
    {
        // Walks the tree depth first and adds one built URL for each map-lookup source; composite
        // nodes add only through their children. Null and empty keys are skipped, while any
        // exception from resolveKey stops the whole collection.
        if (value != null && valueType == ValueType.COMPOSITE) {
            @SuppressWarnings("unchecked") List<Condition> conditions = (List<Condition>) value;
            for (Condition condition : conditions) {
                condition.collectKeys(keys, experimentContext);
            }
        }
        else {
            String key = resolveKey(experimentContext);
            if (key != null && "".compareTo(key) != 0) {
                keys.add(key);
            }
        }
    }

    private String resolveKey(ExperimentContext experimentContext) throws ConditionException, MalformedURLException, UnsupportedEncodingException
    {
        // Only map-lookup sources have keys. Their key names a URL template in the provider's
        // key-URL map, and a null or unknown key throws ConditionException instead of being
        // skipped.
        if (!(valueSource instanceof MapLookupValue)) {
            return null;
        }

        String keyValue = ((MapLookupValue) valueSource).key;
        String keyUrl = null;

        if (keyValue != null) {
            keyUrl = experimentContext.getProvider().getKeyUrls().get(keyValue);
        }

        if (keyUrl == null) {
            throw new ConditionException(strings[69]);
        }

        return buildUrl(keyUrl, experimentContext.getUserProperties(), experimentContext.getVersion());
    }

    public static String buildUrl(String keyUrl, Map<String, Object> userProperties, int version) throws MalformedURLException, UnsupportedEncodingException
    {
        // A null result means some placeholder had no user property; collectKeys then adds
        // nothing. Otherwise the version number is appended as a query parameter, and the text
        // must parse as a URL or MalformedURLException is thrown.
        String finalUrl = Condition.substitutePlaceholders(keyUrl, userProperties);
        if (finalUrl == null) {
            return null;
        }

        return appendQuery(new URL(finalUrl), strings[18], Integer.toString(version)).toString();
    }

    static String substitutePlaceholders(String url, Map<String, Object> userProperties) throws UnsupportedEncodingException
    {
        String modifiedUrl = url;
        // Capture group 1 of the table pattern names a user property, and each match is replaced
        // with that property's URL-encoded value. URLEncoder escapes '$' and '\', so the encoded
        // text holds no group references when it is used as a replaceFirst replacement.
        Pattern pattern = Pattern.compile(strings[16]);
        Matcher matcher = pattern.matcher(modifiedUrl);

        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = userProperties.get(key);
            if (value != null) {
                String encodedValue = URLEncoder.encode(value.toString(), strings[17]);
                modifiedUrl = matcher.replaceFirst(encodedValue);
                // The matcher is rebuilt on the new string with its region starting right after
                // the inserted text, so later finds skip the value just inserted. Example: a
                // placeholder starting at offset 10 and replaced by a 5-character value resumes
                // the search at offset 15.
                int endPos = matcher.start(0) + encodedValue.length();
                matcher = pattern.matcher(modifiedUrl);
                matcher.region(endPos, modifiedUrl.length());
            } else {
                // A missing or null property abandons the whole URL instead of leaving the
                // placeholder in place.
                return null;
            }
        }
        return modifiedUrl;
    }

    static URL appendQuery(URL url, String key, String value) throws MalformedURLException, UnsupportedEncodingException
    {
        // Builds one parameter from the URL-encoded key and value, using the charset named in the
        // table, appends it to the URL's text, and parses the result as a new URL.
        String query = url.getQuery();
        String separator = query != null && query.length() != 0 ? "" : "";
        String newParam = separator + URLEncoder.encode(key,  strings[75]) + "" + URLEncoder.encode(value, strings[74]);
        return new URL(url.toString() + newParam);
    }

    public Set<String> getKeys(ExperimentContext context) throws ConditionException, MalformedURLException, UnsupportedEncodingException
    {
        // Builds a fresh set on each call, so identical URLs from several sources appear once.
        HashSet<String> keys = new HashSet<String>();
        collectKeys(keys, context);
        return keys;
    }


    //
    // Misc
    //

    public static int counter;

    static int compareVersions(String s1, String s2) {
        // Reads both strings' pattern matches in step and parses each as an int; a side with no
        // match left counts as 0. The first differing pair decides the result (-1 or 1), else 0.
        // If s1 yields 1, 2 and s2 yields 1, 2, 0, the third round compares 0 with 0 and the
        // result is 0; if s2 yields 1, 10, the second round returns -1.
        Matcher matcher1 = numberPattern.matcher(s1);
        Matcher matcher2 = numberPattern.matcher(s2);
        boolean found1 = true;
        boolean found2 = true;
        while (found1 || found2) {
            int i1 = 0;
            found1 = matcher1.find();
            if (found1) {
                i1 = Integer.parseInt(matcher1.group());
            }
            int i2 = 0;
            found2 = matcher2.find();
            if (found2) {
                i2 = Integer.parseInt(matcher2.group());
            }
            if (i1 < i2) {
                return -1;
            }
            if (i1 > i2) {
                return 1;
            }
        }
        return 0;
    }


    private Boolean evaluateInList(Object resolvedValue, boolean caseSensitive)
    {
        // Three-valued membership: the scan stops at the first entry that matches. A null entry,
        // or an entry whose comparison is null, makes the result null unless a later entry
        // matches. With resolved "a", the list [null, "b"] gives null for both IN and NOT_IN, and
        // [null, "a"] gives TRUE for IN.
        if (valueType != ValueType.ARRAY) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked") List<Object> valueList = (List<Object>) value;

        if (resolvedValue == null) {
            Logger3.debug(logTag, strings[52]);
            return null;
        }

        Logger3.verbose(logTag, strings[48] + operatorName(operator) + strings[53] + resolvedValue + strings[46] + valueList);

        Boolean result = false;

        for (Object oneValue : valueList) {
            if (oneValue == null) {
                result = null;
                Logger3.verbose(logTag, strings[49] + resolvedValue + strings[47]);
            } else {

                Boolean partialResult;

                // The plain equals check handles identical values directly; only on a miss does
                // compareValues coerce numbers, so a resolved Integer 3 still matches the entry
                // "3".
                if (resolvedValue.equals(oneValue)) {
                    partialResult = true;
                    Logger3.verbose(logTag, strings[50] + resolvedValue + strings[51] + oneValue);
                } else {
                    partialResult = compareValues(resolvedValue, Operator.EQUALS, oneValue, caseSensitive);
                }

                if (partialResult == null) {
                    result = null;
                } else if (partialResult) {
                    result = true;
                    break;
                }
            }
        }

        if (result == null) {
            return null;
        }

        if (operator == Operator.NOT_IN) {
            return !result;
        }
        else if (operator == Operator.IN) {
            return result;
        } else {
            return null;
        }
    }


    private Boolean evaluateInSet(Object resolvedValue)
    {
        // Guards against a call for another shape, where value would not be a Set.
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked") Set<String> valueSet = (Set<String>) this.value;

        if (resolvedValue == null) {
            Logger3.debug(logTag, strings[89]);
            return null;
        }

        Logger3.verbose(logTag, strings[87] + operatorName(operator) + strings[86] + resolvedValue + strings[88] + valueSet);

        @SuppressWarnings("unchecked") Set<String> lhsSet = (Set<String>) resolvedValue;

        // Matches when the two sets intersect
        Set<String> matches = new HashSet<>(valueSet);
        // Works on a copy so the stored read-only set is left unchanged. retainAll uses String
        // equality, so the test is case-sensitive whatever the source reports. Stored {"a", "5"}
        // and resolved {"5", "x"} give TRUE, and an empty resolved set gives FALSE.
        matches.retainAll(lhsSet);

        return matches.isEmpty() ? false : true;
    }


    private Boolean evaluateInMaps(Object resolvedValue)
    {
        // The resolved value must be a list of maps. Each map is wrapped in a Component and
        // compared with a Component of the stored map under default CompareOptions. The first
        // element for which the stored side compares greater than or equal gives TRUE; an empty
        // list or no such element gives FALSE.
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MAP_JOIN) {
            Logger3.error(logTag, strings[38] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked") Map<String, Object> valueMap = (Map<String, Object>) value;

        if (resolvedValue == null) {
            Logger3.debug(logTag, strings[41]);
            return null;
        }

        @SuppressWarnings("unchecked") List<Map<String, Object>> lhsMap = (List<Map<String, Object>>) resolvedValue;

        Logger3.verbose(logTag, strings[40] + operatorName(operator) + strings[39] + resolvedValue + strings[42] + valueMap);

        Component valueComponent = new Component(valueMap);

        for (Map<String, Object> mapObject : lhsMap) {
            Component lhsComponent = new Component(mapObject);

            if (valueComponent.compareTo(lhsComponent, new CompareOptions()) >= 0) {
                return true;
            }
        }

        return false;
    }


    private Boolean evaluateComposite(ExperimentContext experimentContext)
    {
        if (valueType != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked") List<Condition> conditions = (List<Condition>) value;

        // An empty child list is undecided for every composite operator.
        if (conditions.size() < 1) {
            Logger3.info(logTag, strings[13]);
            return null;
        }

        // Three-valued AND: a FALSE child decides FALSE at once, even after an unknown child, and
        // later children are not evaluated. Otherwise an unknown child leaves the result null.
        // [TRUE, null, FALSE] gives FALSE, and [TRUE, null] gives null.
        if (operator == Operator.ALL) { // All
            Boolean result = true;

            for (Condition condition : conditions) {
                if (condition == null) {
                    result = null;
                } else {
                    Boolean partialResult = condition.evaluate(experimentContext);
                    if (partialResult == null) {
                        result = null;
                    } else if (!partialResult) {
                        result = false;
                        break;
                    }
                }
            }

            return result;
        }
        else if (operator == Operator.ANY) { // Any
            // Three-valued OR, the mirror of ALL: [null, TRUE] gives TRUE, and [FALSE, null] gives
            // null.
            Boolean result = false;

            for (Condition condition : conditions) {
                if (condition == null) {
                    result = null;
                } else {
                    Boolean partialResult = condition.evaluate(experimentContext);
                    if (partialResult == null) {
                        result = null;
                    } else if (partialResult) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }
        else if (operator == Operator.NOT) { // Not
            // NOT needs exactly one child and passes an unknown result through as null.
            if (conditions.size() != 1) {
                Logger3.warn(logTag, strings[14]);
                return null;
            }

            Condition singleCondition = conditions.get(0);
            if (singleCondition == null) {
                return null;
            }

            Boolean evaluated = singleCondition.evaluate(experimentContext);
            if (evaluated == null) {
                return null;
            } else {
                return !evaluated;
            }
        }
        else if (operator == Operator.IF || operator == Operator.UNLESS) { // If, Unless
            // Needs exactly one child. An unparsed or undecided child makes IF TRUE and UNLESS
            // FALSE; otherwise UNLESS negates, so a FALSE child gives FALSE for IF and TRUE for
            // UNLESS.
            if (conditions.size() != 1) {
                Logger3.warn(logTag, strings[15] + operatorName(operator) + strings[12]);
                return null;
            }

            Condition singleCondition = conditions.get(0);

            if (singleCondition == null) {
                return operator == Operator.IF;
            } else {
                Boolean evaluated = singleCondition.evaluate(experimentContext);
                if (evaluated == null) {
                    return operator == Operator.IF;
                }

                return operator == Operator.IF ? evaluated : !evaluated;
            }
        }

        return null;
    }


    private Boolean evaluateLeaf(KeyLookup keyLookup)
    {
        // UNDEFINED and DEFINED ask whether a non-null value can be read for the name, so a key
        // present but mapped to null counts as undefined. EXISTS and NOT_EXISTS ask only whether
        // the key is present. DEFAULT and NON_DEFAULT parse the value as an operator name and test
        // whether it is recognised.
        if (value != null && value instanceof String) {
            if (operator == Operator.UNDEFINED) {
                return lookupValue((String) value, keyLookup) == null;
            } else if (operator == Operator.DEFINED) {
                return lookupValue((String) value, keyLookup) != null;
            } else if (operator == Operator.EXISTS) {
                return hasKey((String) value, keyLookup);
            } else if (operator == Operator.NOT_EXISTS) {
                return !hasKey((String) value, keyLookup);
            } else if (operator == Operator.DEFAULT) {
                return parseOperator((String)value) != Operator.INVALID;
            } else if (operator == Operator.NON_DEFAULT) {
                return parseOperator((String)value) == Operator.INVALID;
            } else {
                Logger3.warn(logTag, strings[9] + operatorName(operator));
                return null;
            }
        } else {
            // Without a usable string name the negative operators hold and the positive ones fail;
            // for example, DEFINED with no value is FALSE.
            if (operator == Operator.UNDEFINED || operator == Operator.NOT_EXISTS || operator == Operator.NON_DEFAULT) {
                return true;
            } else if (operator == Operator.DEFINED || operator == Operator.EXISTS  || operator == Operator.DEFAULT) {
                return false;
            } else {
                Logger3.warn(logTag, strings[8] + operatorName(operator));
                return null;
            }
        }
    }

    private Object resolveValue(ExperimentContext experimentContext)
    {
        // Only source-based shapes may resolve. evaluate and describe check the shape before
        // calling, and any other shape throws IllegalStateException. A null result makes the
        // source log its key.
        if (valueType == ValueType.SINGLE
                || valueType == ValueType.ARRAY
                || valueType == ValueType.MAP
                || valueType == ValueType.SET) {
            Object resolved = valueSource.resolve(experimentContext);

            if (resolved == null) {
                valueSource.logKey();
            }

            return resolved;
        } else {
            throw new IllegalStateException(strings[71]);
        }
    }

    private static Object lookupValue(String name, KeyLookup keyLookup)
    {
        // Checks presence first, so an absent key returns null without calling getValue. A
        // RuntimeException from getValue is logged and also treated as undefined.
        if (!hasKey(name, keyLookup)) {
            return null;
        }
        try {
            Object value = keyLookup.getValue(name);
            if (value == null) {
                Logger3.info(logTag, strings[7] + name);
            }
            return value;
        }
        catch (RuntimeException e) {
            Logger3.error(logTag, strings[5] + name, e);
            Logger3.info(logTag, strings[6] + name);
        }
        return null;
    }

    private static boolean hasKey(String key, KeyLookup keyLookup)
    {
        boolean hasKey = keyLookup.containsKey(key);
        if (!hasKey) {
            Logger3.info(logTag, strings[73] + key + strings[72]);
        }
        return hasKey;
    }

    static Operator parseOperator(String name)
    {
        // An unknown name comes back as Operator.INVALID after an error log instead of throwing.
        // evaluateLeaf also calls this for DEFAULT checks, so a value that is not an operator name
        // logs an error there too.
        Operator operator = Operator.fromString(name);
        if (operator == Operator.INVALID) {
            Logger3.error(logTag, strings[11] + name + strings[10]);
        }
        return operator;
    }

    static String operatorName(Operator operator)
    {
        // INVALID is still rendered with toString after the warning, so toJson and the log lines
        // keep working for invalid nodes.
        if (operator == Operator.INVALID) {
            Logger3.warn(logTag, strings[4] + operator + strings[3]);
        }
        return operator.toString();
    }

    static ValueType typeForOperator(Operator operator)
    {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            Logger3.warn(logTag, strings[2] + operator + strings[1]);
            return ValueType.INVALID;
        }
    }

    /**
     * Fixed at construction from the operator table; it decides how value is read in every method.
     */
    private ValueType valueType;
    /**
     * Holds an unmodifiable list of child Conditions (null for unparsed ones) for COMPOSITE, and
     * an unmodifiable list of String, Number or null for ARRAY. For SET it holds an unmodifiable
     * Set of String, for MAP_JOIN an unmodifiable Map, and for SINGLE and LEAF a String or Number.
     * It is null when the field was absent or unusable.
     */
    private Object value;
    private Operator operator;
    /**
     * The left-hand side of the comparison; null when the JSON object named no source.
     */
    private ValueSource valueSource;
    private EvalContext context;

    //
    // String table, stored XOR-masked with a repeating five-value key
    //
    private static final String[] strings = new String[90];

    /**
     * Fills every table entry once at class initialization, before any static method can run from
     * outside. parse, evaluate and the URL helpers read entries by fixed index.
     */
    static
    {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    private static String decode(String masked)
    {
        // XORs each character with one of five values chosen by its position modulo 5, so applying
        // decode to its own output gives back the input. The result is interned, so equal entries
        // share one String instance.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
