package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds events, stamps them with the session times and hands them to the
 * upload listener.
 */
public class EventQueue {

	final ComponentHolder storage;
	final ConfigStore config;
	final EvalContext context;
	final long sessionStart;
	final ApiClient networkClient;
	private final Clock clock;
	final PeriodicFlusher flusher;

	static final String TAG = EventQueue.class.getSimpleName();
	public static boolean debugEnabled = false;
	private static final String[] keys;

	static {
		String[] encoded = { "", "", "" };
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
					mask = 12;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 50;
					break;
				case 3:
					mask = 57;
					break;
				default:
					mask = 75;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	public EventQueue(ComponentHolder storage, Clock clock, ConfigStore config,
					  EvalContext context, PeriodicFlusher flusher,
					  ApiClient networkClient) {
		this.storage = storage;
		this.clock = clock;
		this.config = config;
		this.context = context;
		this.flusher = flusher;
		this.networkClient = networkClient;
		this.sessionStart = this.context.getSession().getSessionStart();
		try {
			this.pipeline = new PipelineBuilder(this)
					.register(keys[2], EventQueue.class.getDeclaredMethod("",
							AbstractBuilder.class, UploadTrigger.class))
					.register(keys[0], EventQueue.class.getDeclaredMethod("",
							String.class))

					.build(context.getEnvironment());
		} catch (NoSuchMethodException e) {
			Logger3.error(TAG, keys[1], e);
		}
		this.sender = createSender();
	}

	///////////////////////////////////////////////////////////////////////////
	// Data flow management
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Built from methods looked up by reflection; stays unset when the lookup fails.
	 */
	Logger2 pipeline;

	/**
	 * Passes a message to the sender.
	 */
	public void sendMessage(String msg) {
		sender.onError(msg);
	}

	public void flushQueue() {
		sender.onStart();
	}

	public void startUpload() {
		sender.onFinish();
	}

	public void pauseUploads() {
		sender.onCancel();
	}

	/**
	 * Hands a stamped event to the sender.
	 *
	 * @param builder the builder to trigger
	 * @param trigger what kind of upload is triggered
	 */
	protected void handleEvent(AbstractBuilder<?, ?> builder, UploadTrigger trigger) {
		dispatch(builder, trigger);
	}

	protected void trackEvent(String name, EventValue value, Map<String, Object> customData) {
		enqueue(TrackEventBuilder.create().name(name).value(value).attributes(customData), UploadTrigger.IMMEDIATE);
	}

	protected void trackAction(String name, Map<String, Object> data) {
		enqueue(ActionEventBuilder.create().name(name).attributes(data), UploadTrigger.DEFERRED);
	}

	protected void trackFeedback(TimeTriple feedback) {
		enqueue(FeedbackEventBuilder.create().key(feedback.getFirst()).record(feedback), UploadTrigger.IMMEDIATE);
	}

	protected void sendHeartbeat() {
		enqueue(HeartbeatBuilder.create(), UploadTrigger.DEFERRED);
	}

	protected void sendSnapshot() {
		enqueue(SnapshotBuilder.create(), UploadTrigger.IMMEDIATE);
	}

	/**
	 * @param userId      the user ID the assignments were associated with
	 * @param attributes  the current set of attributes
	 * @param assignments the updated set of assignments
	 */
	protected void sendAssignments(int userId, Set<Long> attributes,
								   List<TimeTriple> assignments) {
		enqueue(AssignmentBuilder.create().userId(userId).attributeIds(attributes).assignments(assignments), UploadTrigger.IMMEDIATE);
	}

	/**
	 * @param pendingAttributes  the current set of attributes
	 * @param pendingAssignments the updated set of assignments
	 */
	protected void sendConfigs(Set<Long> pendingAttributes, List<TimeTriple> pendingAssignments) {
		enqueue(ConfigBuilder.create().attributeIds(pendingAttributes).assignments(pendingAssignments)
				.generatedAt(clock.stamp(TimeBase.now())), UploadTrigger.IMMEDIATE);
	}

	protected void sendBatch(List<Component> components) {
		enqueue(ItemList.newFactory().components(components), UploadTrigger.DEFERRED);
	}

	protected void onBatchSent(List<Component> events) {
		// Does nothing by default; subclasses may override.
	}

	/**
	 * Returns the events that are stored in the database.
	 */
	protected List<JSONObject> loadPendingEvents() {
		context.getEnvironment().checkThread();
		List<JSONObject> events = new ArrayList<JSONObject>();

		StrictMode.ThreadPolicy prev = StrictMode.allowThreadDiskWrites();
		try {
			AppComponent appComponent = storage.get();
			synchronized (flusher) {
				// Flush buffered writes before reading the stored events.
				flusher.flush();
				EventReporter transaction = appComponent.getEventReporter();
				try {
					events = transaction.loadEvents();
					transaction.commit();
				} finally {
					transaction.close();
				}
			}
		} finally {
			StrictMode.setThreadPolicy(prev);
		}

		return events;
	}

	protected boolean hasPendingEvents() {
		if (!context.getEnvironment().isUploadEnabled()) {
			return false;
		}

		return countPendingEvents() != 0;
	}

	protected int countPendingEvents() {
		context.getEnvironment().checkThread();

		int count = 0;

		StrictMode.ThreadPolicy prev = StrictMode.allowThreadDiskWrites();
		try {
			AppComponent appComponent = this.storage.get();
			synchronized (this.flusher) {
				EventReporter transaction = appComponent.getEventReporter();
				try {
					count = transaction.countEvents() + this.flusher.pendingCount();
					transaction.commit();
				} finally {
					transaction.close();
				}
			}
		} finally {
			StrictMode.setThreadPolicy(prev);
		}

		return count;
	}

	protected void uploadEvents(List<JSONObject> toUpload, HttpURLConnection urlConnection) {
		sender.onResponse(toUpload, urlConnection);
	}

	private void dispatch(AbstractBuilder<?, ?> builder, UploadTrigger trigger) {
		sender.onRequestPrepared(builder, trigger);
	}

	private void enqueue(AbstractBuilder<?, ?> builder, UploadTrigger trigger) {
		if (!sender.isCancelled()) {
			stamp(builder);
			handleEvent(builder, trigger);
		}
	}

	void stamp(AbstractBuilder<?, ?> builder) {
		stampTimes(builder, context.getSession().getStartTime(),
				context.getSession().getEndTime());
	}

	private void stampTimes(AbstractBuilder<?, ?> builder, long startTime, long endTime) {
		applyTimes(builder, startTime, endTime);
		applyTimestamp(builder);
	}

	void applyTimestamp(AbstractBuilder<?, ?> builder) {
		builder.timestamp(clock.stamp(TimeBase.now()));
	}

	private void applyTimes(AbstractBuilder<?, ?> builder, long startTime, long endTime) {
		builder.startTime(startTime);
		builder.endTime(endTime);
		builder.sessionStart(sessionStart);
	}

	///////////////////////////////////////////////////////////////////////////
	// Request management
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Upload listener that receives the queued events.
	 */
	private UploadListener sender;

	private UploadListener createSender() {
		return new UploadController(this);
	}

}
