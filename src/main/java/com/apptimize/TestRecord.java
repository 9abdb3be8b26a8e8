/*
 * Holds one test definition: its id, optional group and sample ids, priority, ordinal, name, type,
 * variant and the list of nudge actions, plus the user and device condition holders. fromJson
 * reads a record from a JSONObject, and toJson writes it back, omitting absent ids and default
 * names. The constructor stamps the test id onto the listeners of ExperimentEntry actions, so
 * those actions are tied to this test. Through the DataSource, ItemSource and FilterNode
 * interfaces, the record exposes its conditions for matching and its actions as child filter
 * nodes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRecord implements DataSource, ItemSource, FilterNode {
   /**
    * Supplies the conditions returned by getItems and the JSON fields written first by toJson.
    */
   private UserInfo environment;
   /**
    * Supplies the conditions returned by getPendingItems; it writes its own fields into the JSON
    * after the environment does.
    */
   private DeviceInfo targeting;
   private final long testId;
   /**
    * Null when the record has no group; fromJson maps a missing value or -1 to null.
    */
   private final Long groupId;
   private final int ordinal;
   private final int priority;
   private String testName;
   private ApptimizeTestType testType;
   private String variantName;
   private List<Event> actions;
   private Long sampleId;
   private static final String[] keys;

   static {
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         decoded[n] = decode(encoded[n]);
      }
      keys = decoded;
   }

   // Reverses the XOR masking applied to the stored key strings.
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      for (int n = 0; n < chars.length; n++) {
         int mask;
         switch (n % 5) {
            case 0:
               mask = 57;
               break;
            case 1:
               mask = 51;
               break;
            case 2:
               mask = 108;
               break;
            case 3:
               mask = 83;
               break;
            default:
               mask = 58;
               break;
         }
         chars[n] = (char) (chars[n] ^ mask);
      }
      return new String(chars).intern();
   }

   public TestRecord(UserInfo appTimizeInfo, DeviceInfo deviceInfo,
      long testId, Long groupId, String name, ApptimizeTestType type, String variantName,
      List<Event> nudgeActions, Long sampleId, int priority, int ordinal)
   {
      this.environment = appTimizeInfo;
      this.targeting = deviceInfo;
      this.testId = testId;
      this.groupId = groupId;
      this.testName = name;
      this.testType = type;
      this.variantName = variantName;
      this.actions = nudgeActions;
      this.sampleId = sampleId;
      this.priority = priority;
      this.ordinal = ordinal;
      boolean flag = Event.controlFlag;
      // The test id is pushed into ExperimentEntry listeners here, so actions added to the list
      // after construction never receive it.
      Iterator actionIterator = nudgeActions.iterator();

      while (true) {
         if (!actionIterator.hasNext()) {
            return;
         }

         Event nudgeAction = (Event) actionIterator.next();
         if (nudgeAction instanceof ExperimentEntry) {
            // Tell every listener of the action which test it belongs to.
            Iterator listenerIterator = ((ExperimentEntry) nudgeAction).actions.iterator();

            while (listenerIterator.hasNext()) {
               Listener listener = (Listener) listenerIterator.next();
               listener.setTestId(testId);
               // The inner and outer loops continue only while the control flag read at entry is
               // false.
               if (flag) {
                  break;
               }
            }
         }

         if (flag) {
            break;
         }
      }

   }

   /**
    * Parses a record: testId is required and getLong throws JSONException when it is absent, while
    * every other field is optional with a fallback. For example, a record without a group or
    * sample field yields null for both, and a priority or ordinal that is missing becomes -1.
    */
   public static TestRecord fromJson(JSONObject testRecord, EvalContext context) throws JSONException {
      boolean flag = Event.controlFlag;
      UserInfo userInfo = UserInfo.fromJson(testRecord, context);
      DeviceInfo deviceInfo = DeviceInfo.fromJson(testRecord, context);
      long testId = testRecord.getLong(keys[16]);
      int priority = testRecord.optInt(keys[13], -1);
      int ordinal = testRecord.optInt(keys[21], -1);
      Long groupId = testRecord.optLong(keys[19], -1L);
      if (groupId == -1L) {
         groupId = null;
      }

      // A missing or empty name falls back to the stored default constant, and the variant name
      // below does the same.
      String name = testRecord.optString(keys[17]);
      if (name == null || "".equals(name)) {
         name = keys[11];
      }

      ApptimizeTestType type = ApptimizeTestType.ParseName(testRecord.optString(keys[20]));
      String variantName = testRecord.optString(keys[14]);
      if (variantName == null || "".equals(variantName)) {
         variantName = keys[22];
      }

      // Actions from two separate JSON arrays are merged into one list, those under the first key
      // before those under the second; a missing array adds nothing.
      List<Event> na = new ArrayList();
      addActions(na, testRecord, keys[18], context);
      addActions(na, testRecord, keys[15], context);
      Long sampleId = testRecord.optLong(keys[12], -1L);
      if (sampleId == -1L) {
         sampleId = null;
      }

      TestRecord record = new TestRecord(userInfo, deviceInfo, testId, groupId, name, type, variantName, na, sampleId, priority, ordinal);
      if (BaseTask.state != 0) {
         Event.controlFlag = !flag;
      }

      return record;
   }

   private static void addActions(List<Event> nudges, JSONObject testRecord,
      String key, EvalContext context) throws JSONException
   {
      boolean flag = Event.controlFlag;
      // optJSONArray returns null for an absent key or a value that is not an array, so such
      // records are skipped instead of failing; an element that is not an object still throws from
      // getJSONObject.
      JSONArray nudgeList = testRecord.optJSONArray(key);
      if (nudgeList != null) {
         for (int i = 0; i != nudgeList.length();
            ++i) {
            Event nudge = Event.fromJson(nudgeList.getJSONObject(i), context);
            nudges.add(nudge);
            if (flag) {
               break;
            }
         }
      }

   }

   /**
    * Serializes the environment and targeting fields first, then the id, priority and ordinal,
    * which are always present, then the optional fields only when they carry information.
    */
   public JSONObject toJson() throws JSONException {
      boolean flag = Event.controlFlag;
      JSONObject jsonObj = new JSONObject();
      this.environment.writeTo(jsonObj);
      this.targeting.writeTo(jsonObj);
      jsonObj.put(keys[3], this.testId);
      jsonObj.put(keys[2], this.priority);
      jsonObj.put(keys[1], this.ordinal);
      // A null group or sample id is left out entirely rather than written as -1.
      if (this.groupId != null) {
         jsonObj.put(keys[5], this.groupId);
      }

      // The name and variant are written only when they differ from their default constants, so a
      // record that used the defaults omits those keys.
      if (!this.testName.equals(keys[6])) {
         jsonObj.put(keys[9], this.testName);
      }

      // The type is skipped when it is null or has no type name.
      if (this.testType != null && this.testType.getTypeName() != null) {
         jsonObj.put(keys[10], this.testType.getTypeName());
      }

      if (!this.variantName.equals(keys[8])) {
         jsonObj.put(keys[7], this.variantName);
      }

      // All actions, whatever array they were read from, are written into a single array under one
      // key, and that key is absent when the list is empty.
      if (!this.actions.isEmpty()) {
         JSONArray actionsJson = new JSONArray();
         Iterator iterator = this.actions.iterator();

         while (iterator.hasNext()) {
            Event action = (Event) iterator.next();
            actionsJson.put(action.toJson());
            if (flag) {
               break;
            }
         }

         jsonObj.put(keys[4], actionsJson);
      }

      if (this.sampleId != null) {
         jsonObj.put(keys[0], this.sampleId);
      }

      return jsonObj;
   }

   public String getName() {
      return this.testName;
   }

   public Long getGroupId() {
      return this.groupId;
   }

   public ApptimizeTestType getType() {
      return this.testType;
   }

   /**
    * Returns the live list passed to the constructor, not a copy.
    */
   public List<Event> getActions() {
      return this.actions;
   }

   /**
    * Items are the environment's conditions, while pending items are the targeting conditions.
    */
   @Override
   public List<Condition> getItems() {
      return this.environment.getConditions();
   }

   @Override
   public List<Condition> getPendingItems() {
      return this.targeting.getConditions();
   }

   @Override
   public Long getId() {
      return this.testId;
   }

   public long getTestId() {
      return this.testId;
   }

   public int getPriority() {
      return this.priority;
   }

   public int getOrdinal() {
      return this.ordinal;
   }

   public String getVariantName() {
      return this.variantName;
   }

   public Long getSampleId() {
      return this.sampleId;
   }

   /**
    * Describes the environment conditions that match the given context; getAttributesJson below
    * describes the ones that do not.
    */
   @Override
   public JSONArray getEventsJson(ExperimentContext context) {
      return Condition.describeAll(Condition.matchingConditions(this.getItems(), context), context);
   }

   @Override
   public JSONArray getAttributesJson(ExperimentContext context) {
      return Condition.describeAll(Condition.nonMatchingConditions(this.getItems(), context), context);
   }

   @Override
   public boolean matches(Visitor visitor) {
      return visitor.visit(this);
   }

   /**
    * The actions are exposed as filter children through an unmodifiable copy, so callers cannot
    * change the record's list through it.
    */
   @Override
   public List<FilterNode> getChildren() {
      return Collections.unmodifiableList(new ArrayList(this.getActions()));
   }

}
