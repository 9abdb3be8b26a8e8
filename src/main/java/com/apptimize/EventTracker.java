/*
 * Sends an app's analytics events, session data and variable listings over a Transport, and
 * dispatches commands coming back from it. Events passed to queueEvent are held in a buffer until
 * an activation command arrives, then drained in order and sent. Lifecycle flags (started,
 * offline, shutdown) decide whether the transport is flushed or asked to connect. A synchronized
 * monitor on the tracker guards those flags, the active flag and the queue. Every log text and
 * JSON key is taken by index from a string table built once in a static initializer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();
    final String apiKey;
    final String sdkVersion;
    final String appId;
    final Transport transport;
    private final ExperimentManager store;
    private final SessionManager sessionManager;

    /**
     * Passed to the Transport at construction; handleCommand receives its own context argument
     * when parsing assignments.
     */
    EvalContext config;

    /**
     * Holds events queued before activation; it is emptied only by flushQueue.
     */
    private final BoundedBuffer<JSONObject> eventQueue = new BoundedBuffer<JSONObject>(10);
    /**
     * Stays false until the activation command; until then queueEvent buffers instead of sending.
     */
    private boolean active = false;
    /**
     * Starts true, so flushIfAllowed will not connect until setStarted(false) has been called.
     */
    private boolean started = true;
    private boolean offline;
    /**
     * Set true only by shutdown() and never cleared here, so after shutdown flushIfAllowed never
     * connects again.
     */
    private boolean shutdown = false;
    /**
     * May be null; every use in handleCommand checks it first and logs at debug level instead.
     */
    MessageListener listener;

    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Sized to the number of table entries; call sites use indices 0 through 68, so the loop
        // must fill every slot.
        String[] decoded = new String[69];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // Each character is XORed with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends on the position modulo 5, so characters 0, 5 and 10 use the same
            // key. Each character is replaced in place, and interning lets equal decoded strings
            // share one instance.
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public EventTracker(String apiKey, String sdkVersion, String appId, String host, TransportConfig transportConfig, ExperimentManager experimentManager, SessionManager sessionManager, EvalContext config, boolean offline) {

        this.apiKey = apiKey;
        this.sdkVersion = sdkVersion;
        this.appId = appId;

        // The delegate holds this tracker so transport callbacks can reach it before the
        // constructor has finished.
        TransportDelegate delegate = new TransportDelegate(this);
        transport = new Transport(host, transportConfig, delegate, config);
        this.store = experimentManager;
        this.sessionManager = sessionManager;
        this.config = config;
        this.offline = offline;
        // Must come after store is assigned at the line above, or the call would hit a null field.
        store.addEventListener(new TrackerMetricsListener(this));
    }

    private synchronized void setActive(boolean active) {
        this.active = active;
    }

    private synchronized boolean isActive() {
        return active;
    }

    public void registerCallback(ListenerRegistry listeners) {
        listeners.addListener(new RegistryCallback(this));
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Starting flushes the transport; stopping tries to connect, which happens only if the tracker
     * is neither offline nor shut down.
     */
    synchronized void setStarted(boolean started) {
        this.started = started;
        if (started) {
            flushTransport();
        } else {
            flushIfAllowed();
        }
    }

    /**
     * Repeating the current value returns at once, so a flush or connect happens only on a real
     * change.
     */
    public synchronized void setOffline(boolean offline) {
        if (this.offline == offline) {
            return;
        }
        this.offline = offline;
        if (offline) {
            flushTransport();
        } else {
            flushIfAllowed();
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        flushTransport();
    }

    private void flushTransport() {
        transport.flushQueue();
    }

    private synchronized void flushIfAllowed() {
        if (shutdown || offline || started) {
            return;
        }
        transport.connect();
    }

    /**
     * Dispatches on the command field of a message: store flushes, errors, session close, listener
     * callbacks, activation, experiment assignments, device-info requests and a coded shutdown.
     * Unknown commands are logged and reported to the transport as invalid.
     */
    public void handleCommand(JSONObject command, final EvalContext config) {
        String cmd = command.optString(STRINGS[32]);
        if (cmd == null) {
            Logger3.warn(TAG, STRINGS[46]);
            transport.handleInvalidMessage();
        } else if (cmd.equals(STRINGS[49])) {
            store.flush();
            if (listener != null) {
                listener.onFlush();
            }
        } else if (cmd.equals(STRINGS[26])) {
            handleError(command);
        } else if (cmd.equals(STRINGS[51])) {
            // rejectUnsupported always throws, so this command's exception leaves handleCommand
            // and reaches its caller.
            rejectUnsupported(command);
        } else if (cmd.equals(STRINGS[41])) {
            refreshStore();
        } else if (cmd.equals(STRINGS[50])) {
            // This command is accepted and ignored, with no log and no invalid-message report.
            return;
        } else if (cmd.equals(STRINGS[55])) {
            sessionManager.closeSession();
        } else if (cmd.equals(STRINGS[43])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[28]);
            } else {
                listener.onMessageQueued(command);
            }
        } else if (cmd.equals(STRINGS[53])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[56]);
            } else {
                listener.onMessageSent(command);
            }
        } else if (cmd.equals(STRINGS[31])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[33]);
            } else {
                listener.onMessageAcked(command);
            }
        } else if (cmd.equals(STRINGS[44])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[54]);
            } else {
                listener.onMessageFailed(command);
            }
        } else if (cmd.equals(STRINGS[25])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[37]);
            } else {
                listener.onMessageDropped(command);
                listener.onFlush();
            }
        } else if (cmd.equals(STRINGS[48])) {
            // Order matters: once active is set, later queueEvent calls send directly, and the
            // buffered events are drained right after.
            setActive(true);
            ActivationNotifier.notifyActive();
            flushQueue();
        } else if (cmd.equals(STRINGS[42])) {
            if (listener == null) {
                Logger3.debug(TAG, STRINGS[47]);
            } else {
                listener.onMessageReceived(command);
            }
        } else if (cmd.equals(STRINGS[29])) {
            try {
                // Parses the assignment tree with the caller's context, records it in the store,
                // and reports its data sources against a fresh snapshot. Parse and condition
                // errors are logged and not rethrown.
                AssignNode root = AssignNode.fromJson(command.getJSONObject(STRINGS[45]), config);
                store.submitEvent(root);
                sendSessionEvents(root.getDataSources(), store.buildSnapshot());
            } catch (ConditionException e) {
                Logger3.error(TAG, STRINGS[24], e);
            } catch (JSONException e) {
                Logger3.error(TAG, STRINGS[36], e);
            }
        } else if (cmd.equals(STRINGS[35])) {
            sendDeviceInfo();
        } else if (cmd.equals(STRINGS[34])) {
            // Only the code value 8 shuts the tracker down. The log line gains an environment
            // suffix unless the transport's environment equals one fixed table entry.
            if (command.optInt(STRINGS[39]) == 8) {
                shutdown();
                String environment = "";
                if (!STRINGS[30].equals(transport.getEnvironment())) {
                    environment = STRINGS[27] + transport.getEnvironment();
                }
                Logger3.info(TAG, STRINGS[38] + environment + STRINGS[23]);
            } else {
                Logger3.info(TAG, STRINGS[52] + command);
                transport.handleInvalidMessage();
            }
        } else {
            Logger3.info(TAG, STRINGS[40] + command);
            transport.handleInvalidMessage();
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Wraps the event in an envelope with a fixed type field and hands it straight to the
     * transport, ignoring the active flag. A JSON error is logged and the event is lost.
     */
    public void sendEvent(JSONObject event) {
        JSONObject message = new JSONObject();
        try {
            message.put(STRINGS[66], STRINGS[67]);
            message.put(STRINGS[65], event);
            transport.send(message);
        } catch (JSONException e) {
            Logger3.error(TAG, STRINGS[68], e);
        }
    }

    /**
     * Synchronized with setActive, so an event cannot land in the buffer after the activation
     * drain has already run.
     */
    public synchronized void queueEvent(JSONObject event) {
        if (isActive()) {
            sendEvent(event);
        } else {
            eventQueue.add(event);
        }
    }

    /**
     * Events are sent in the order drain returns them, each through sendEvent and its envelope.
     */
    private void flushQueue() {
        List<JSONObject> items = eventQueue.drain();
        for (JSONObject jsonObject : items) {
            sendEvent(jsonObject);
        }
    }

    public void handleError(JSONObject message) {
        try {
            String errorMsg = message.getString(STRINGS[21]);
            Logger3.error(TAG, STRINGS[22] + errorMsg);
        } catch (JSONException ex) {
            Logger3.error(TAG, STRINGS[20], ex);
        }
    }

    private void rejectUnsupported(JSONObject command) {
        throw new UnsupportedOperationException(STRINGS[14]);
    }

    private void refreshStore() {
        store.flush();
    }

    /**
     * Goes through sendEvent, not queueEvent, so custom events are sent even before activation.
     * The value contributes only its key, and the attribute map is converted to a nested JSON
     * object.
     */
    public void sendCustomEvent(String customEvent, EventValue value, Map<String, Object> attributes) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[1], STRINGS[5]);
            message.put(STRINGS[4], customEvent);
            message.put(STRINGS[2], value.getKey());
            message.put(STRINGS[3], new JSONObject(attributes));
            sendEvent(message);
        }
        catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[0]);
        }
    }

    /**
     * Uses queueEvent, so before activation the named event waits in the buffer.
     */
    public void sendNamedEvent(String eventName) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[64], STRINGS[61]);
            message.put(STRINGS[63], eventName);
            queueEvent(message);
        }
        catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[62]);
        }
    }

    /**
     * Queued like named events; the seconds value is stored as a number, and a stack-traced debug
     * line is written after queuing.
     */
    public void sendTimedEvent(long seconds) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[17], STRINGS[18]);
            message.put(STRINGS[19], seconds);
            queueEvent(message);
            DebugLog.logWithStack(STRINGS[16]);
        } catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[15]);
        }
    }

    /**
     * Data sources with a null id are skipped, so an all-null input still sends a message with an
     * empty array. Each remaining source is serialized against the same context.
     */
    public void sendSessionEvents(List<DataSource> dataSources, ExperimentContext context) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[58], STRINGS[57]);
            JSONArray variants = new JSONArray();
            for (DataSource dataSource: dataSources) {
                Long id = dataSource.getId();
                if (id == null) {
                    continue;
                }
                variants.put(new VariantJson(this, id, dataSource, context));
            }
            message.put(STRINGS[59], variants);
            sendEvent(message);
        } catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[60]);
        }
    }

    /**
     * Sent directly on the transport without the sendEvent envelope, listing only the property
     * names the store returns for the default variable source.
     */
    public void sendDeviceInfo() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[8], STRINGS[9]);
            JSONArray variableNames = new JSONArray();
            Set<String> variables = store.getPropertiesFor(VariableSource.defaults()).keySet();
            for(String variable: variables) {
                variableNames.put(variable);
            }
            msg.put(STRINGS[7], variableNames);
            transport.send(msg);
        } catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[6]);
        }
    }

    /**
     * Walks every registered variable list and records each variable's default and current value.
     * Like device info, it bypasses the envelope and the activation queue.
     */
    public void sendVariables() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[13], STRINGS[12]);
            JSONArray variables = new JSONArray();
            for (List<ApptimizeVar> variableList : VariableRegistry.getAll().values()) {
                for (ApptimizeVar var : variableList) {
                    Object defVal = VariableAccessor.getDefaultValue(var);
                    Object val = VariableAccessor.getValue(var);
                    variables.put(new VariableEntry(this, var, defVal, val));
                }
            }
            msg.put(STRINGS[10], variables);
            transport.send(msg);
        } catch (JSONException e) {
            Logger3.warn(TAG, STRINGS[11]);
        }
    }
}
