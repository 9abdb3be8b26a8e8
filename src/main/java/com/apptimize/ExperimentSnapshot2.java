/*
 * Holds a read-only snapshot of experiments: a map from numeric id, an ordered list and a version.
 * fromJson parses the map, the list and the version, then applies overrides onto the map before
 * the constructor copies everything into unmodifiable collections. toJson writes the same three
 * parts back out, with map keys as decimal strings. Parsing throws JSONException on a malformed
 * id, an id mismatch or a missing required part, so no partial snapshot is returned.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSnapshot2
{
    private static final String tag = ExperimentSnapshot2.class.getSimpleName();

    private final Map<Long, ExperimentModel> experimentsById;
    private final List<ExperimentModel> experiments;
    private final long version;

    // Keys and messages are stored XOR-obfuscated and decoded once at class load
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Empty snapshot with version 1.
     */
    ExperimentSnapshot2()
    {
        this.experimentsById = Collections.unmodifiableMap(new HashMap<Long, ExperimentModel>());
        this.experiments = Collections.unmodifiableList(new ArrayList<ExperimentModel>());
        this.version = 1;
    }

    ExperimentSnapshot2(Map<Long, ExperimentModel> experimentsById,
                        List<ExperimentModel> experiments,
                        long version)
    {
        // Null inputs are rejected; the stored copies are unmodifiable
        if (experimentsById == null || experiments == null) {
            throw new NullPointerException();
        }

        // Shallow copies: later changes to the caller's map or list don't reach the snapshot,
        // though the ExperimentModel objects themselves are shared.
        this.experimentsById = Collections.unmodifiableMap(new HashMap<>(experimentsById));
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.version = version;
    }

    /**
     * Each character is XORed with a mask picked by its index modulo 5, so index 7 uses 122;
     * running the pass twice returns the input, and results are interned.
     */
    private static String[] decode(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public static ExperimentSnapshot2 fromJson(JSONObject json, EvalContext diagnostics) throws JSONException
    {
        Map<Long, ExperimentModel> experimentsById = parseExperimentsById(json, diagnostics);
        List<ExperimentModel> experiments = parseExperiments(json, diagnostics);
        // getLong throws JSONException when the version is missing or not numeric, after the map
        // and list have already been parsed.
        long version = json.getLong(strings[4]);
        // Overrides change the mutable map before the constructor copies and wraps it; the list
        // isn't passed in.
        applyOverrides(json, experimentsById);
        return new ExperimentSnapshot2(experimentsById, experiments, version);
    }

    private static Map<Long, ExperimentModel> parseExperimentsById(JSONObject json, EvalContext diagnostics) throws JSONException
    {
        Map<Long, ExperimentModel> experimentsById = new HashMap<>();

        // With no experiments object the map is empty rather than an error.
        if (! json.has(strings[0])) return experimentsById;

        JSONObject experiments = json.getJSONObject(strings[2]);
        Iterator<String> experimentIds = experiments.keys();
        while (experimentIds.hasNext()) {
            String experimentId = experimentIds.next();
            Long numericExperimentId;
            try {
                // Keys must be decimal longs: "42" parses, while "abc" becomes a JSONException
                // naming the key.
                numericExperimentId = Long.parseLong(experimentId);
            } catch (NumberFormatException e) {
                throw new JSONException(strings[3] + experimentId);
            }
            ExperimentModel experiment = ExperimentModel.fromJson(experiments.getJSONObject(experimentId), diagnostics);
            // Each entry must describe the experiment its key names: key "42" with test id 42 is
            // kept, with test id 43 the whole parse fails.
            if (! numericExperimentId.equals(experiment.testRecord.getTestId())) {
                throw new JSONException(strings[1]);
            }
            // Parses the key again; this can't fail because the same string parsed above.
            experimentsById.put(Long.parseLong(experimentId), experiment);
        }
        return experimentsById;
    }

    private static List<ExperimentModel> parseExperiments(JSONObject json, EvalContext diagnostics) throws JSONException
    {
        List<ExperimentModel> experiments = new ArrayList<>();

        // Unlike the map, this array is required; getJSONArray throws when it is absent.
        JSONArray testsArray = json.getJSONArray(strings[8]);
        for (int i = 0; i < testsArray.length(); i++) {
            ExperimentModel experiment = null;
            try {
                experiment = ExperimentModel.fromJson(testsArray.getJSONObject(i), diagnostics);
            } catch( JSONException e ) {
                // A failed entry is logged and retried as an override record below; an exception
                // from that fallback is not caught and ends the whole parse.
                Logger3.error( tag, strings[9] );
            }
            if( experiment == null )
            {
                experiment = ExperimentOverrides.toExperiment(OverrideRecord.fromJson(
                                testsArray.getJSONObject(i)));
            }
            // Entries neither path turns into an experiment are skipped, so the list can be
            // shorter than the array while keeping the order of the rest.
            if(experiment != null) {
                experiments.add(experiment);
            }
        }
        return experiments;
    }

    private static void applyOverrides(JSONObject json, Map<Long, ExperimentModel> experimentsById) throws JSONException
    {
        // optJSONObject returns null when the key is absent or not an object, so overrides are
        // optional.
        JSONObject overrides = json.optJSONObject(strings[11]);
        if (overrides == null) return;

        Iterator<String> overrideIds = overrides.keys();
        while (overrideIds.hasNext()) {
            String experimentId = overrideIds.next();
            OverrideRecord overrideRecord = OverrideRecord.fromJson(overrides.getJSONObject(experimentId));
            // Each record's id must equal its key as a string: key "7" with id "07" fails.
            if (! experimentId.equals(overrideRecord.id)) {
                throw new JSONException(strings[10]);
            }
            ExperimentOverrides.apply(overrideRecord, experimentsById);
        }
    }

    public synchronized JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put(strings[5], experimentsToJson());
        result.put(strings[6], experimentsListToJson());
        result.put(strings[7], version);
        return result;
    }

    private synchronized JSONObject experimentsToJson() throws JSONException
    {
        JSONObject experimentsById = new JSONObject();
        for (Map.Entry<Long, ExperimentModel> entry : this.experimentsById.entrySet()) {
            // String.valueOf turns id 42 into key "42", a form parseExperimentsById accepts.
            experimentsById.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        return experimentsById;
    }

    private synchronized JSONArray experimentsListToJson() throws JSONException
    {
        JSONArray experimentList = new JSONArray();
        for (ExperimentModel experiment : experiments) {
            experimentList.put(experiment.toJson());
        }
        return experimentList;
    }

    /**
     * Returns the unmodifiable view; attempts to change it throw UnsupportedOperationException.
     */
    public Map<Long, ExperimentModel> getExperimentsById() {
        return this.experimentsById;
    }

    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    public long getVersion()
    {
        return version;
    }
}
