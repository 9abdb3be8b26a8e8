/*
 * Holds one batch: user info, device info, an event name, an optional test id and a list of
 * events. fromJson parses a batch from one flat JSON object and toJson writes one back. User
 * conditions serve as items and device conditions as pending items, and user conditions can be
 * split into those that match an ExperimentContext and those that don't. As a FilterNode, the
 * batch hands itself to a Visitor and exposes its events as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatch implements DataSource, ItemSource, FilterNode {

  private static final String[] jsonKeys = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  private List<? extends Event> events;
  private String eventName;
  private Long testId;
  private UserInfo userInfo;
  private DeviceInfo deviceInfo;

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 60;
          break;
        case 3:
          key = 34;
          break;
        default:
          key = 74;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public EventBatch(UserInfo userInfo, DeviceInfo deviceInfo, String eventName, Long testId,
                    List<? extends Event> events) {
    this.userInfo = userInfo;
    this.deviceInfo = deviceInfo;
    this.eventName = eventName;
    this.testId = testId;
    this.events = events;

    // Hand the batch's test id to every receiver of listener events
    for (final Event event : events) {
      if (event instanceof ExperimentEntry) {
        // Each action of an ExperimentEntry is cast to TimestampReceiver, so any other element
        // type throws ClassCastException here; a null testId is passed on as is.
        Iterator iterator = ((ExperimentEntry) event).actions.iterator();
        while (iterator.hasNext()) {
          ((TimestampReceiver) iterator.next()).setTestIdIfPresent(testId);
        }
      }
    }
  }

  public static EventBatch fromJson(JSONObject json, EvalContext evalContext) throws JSONException {
    UserInfo userInfo = UserInfo.fromJson(json, evalContext);
    // UserInfo and DeviceInfo both read from the same top-level object, just as toJson has both
    // write into one object.
    DeviceInfo deviceInfo = DeviceInfo.fromJson(json, evalContext);
    String eventName = json.optString(jsonKeys[8]);
    // A missing or empty event name falls back to a fixed default from the key table.
    if ((eventName == null) || "".equals(eventName)) {
      eventName = jsonKeys[7];
    }
    // optLong yields -1 when the key is absent or not numeric, and -1 becomes null, so a stored -1
    // also reads back as no test id.
    Long testId = json.optLong(jsonKeys[4], -1L);
    if (testId == -1L) {
      testId = null;
    }
    List<Event> events = new ArrayList<Event>();
    // Events from the two arrays are appended in order, the jsonKeys[6] array first and then
    // jsonKeys[5]; a missing array adds nothing.
    addEvents(events, json, jsonKeys[6], evalContext);
    addEvents(events, json, jsonKeys[5], evalContext);

    return new EventBatch(userInfo, deviceInfo, eventName, testId, events);
  }

  private static void addEvents(List<Event> events, JSONObject json, String eventType,
                                EvalContext evalContext) throws JSONException {
    JSONArray eventList = json.optJSONArray(eventType);
    if (eventList != null) {
      for (int i = 0; i != eventList.length(); ++i) {
        // getJSONObject throws JSONException for an element that isn't an object, which aborts the
        // whole fromJson call.
        events.add(Event
            .fromJson(eventList.getJSONObject(i), evalContext));
      }
    }
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    userInfo.writeTo(json);
    deviceInfo.writeTo(json);

    // The event name is left out when it equals jsonKeys[2], and the test id when it is null.
    if (!eventName.equals(jsonKeys[2])) {
      json.put(jsonKeys[3], eventName);
    }

    if (this.testId != null) {
      json.put(jsonKeys[1], this.testId.longValue());
    }

    // An empty event list writes no array at all, not an empty one.
    if (!this.events.isEmpty()) {
      JSONArray jsonEvents = new JSONArray();
      for (Event e : this.events) {
        jsonEvents.put(e.toJson());
      }
      json.put(jsonKeys[0], jsonEvents);
    }

    return json;
  }

  @Override
  public List<Condition> getItems() {
    return userInfo.getConditions();
  }

  @Override
  public List<Condition> getPendingItems() {
    return deviceInfo.getConditions();
  }

  public List<? extends Event> getEvents() {
    return events;
  }

  public String getName() {
    return eventName;
  }

  @Override
  public Long getId() {
    return testId;
  }

  /**
   * Describes the user conditions that match the context; getAttributesJson below describes the
   * rest. Device conditions from getPendingItems appear in neither.
   */
  @Override
  public JSONArray getEventsJson(ExperimentContext experimentContext) {
    return Condition.describeAll(Condition.matchingConditions(getItems(), experimentContext),
                                 experimentContext);
  }

  @Override
  public JSONArray getAttributesJson(ExperimentContext experimentContext) {
    return Condition.describeAll(Condition.nonMatchingConditions(getItems(), experimentContext),
                                 experimentContext);
  }

  @Override
  public boolean matches(Visitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public List<FilterNode> getChildren() {
    // The list is copied and then wrapped, so callers can't change it and later changes to the
    // events list don't show through.
    return Collections.unmodifiableList(new ArrayList<FilterNode>(getEvents()));
  }
}
