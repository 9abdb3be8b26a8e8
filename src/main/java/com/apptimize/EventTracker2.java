/*
 * Records SDK error and diagnostic events keyed by ErrorCode and forwards them to an
 * ExperimentManager sink. Events logged before a sink exists stay in pendingEvents and are
 * replayed when setSink installs one; later events go straight to the sink. Access to
 * pendingEvents and sink is synchronized on this object, while calls into the sink happen outside
 * the lock. The log helpers all funnel into logEventWithData, which records each ErrorCode at most
 * once.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventTracker2 {

	private ExperimentManager sink;

	/**
	 * One attribute map per error code. No entry is removed in this class, so once a code is
	 * logged, every later call with the same code is ignored.
	 */
	private Map<ErrorCode, Map<String, Object>> pendingEvents = new HashMap<ErrorCode, Map<String, Object>>();

	private static final String[] keys;

	static {
		String[] encoded = { "", "" };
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
					mask = 103;
					break;
				case 1:
					mask = 8;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 5;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	public void setSink(ExperimentManager sink) {
		// When Logger3.mode is non-zero, the sink is still stored but nothing is replayed.
		int mode = Logger3.mode;
		Map<ErrorCode, Map<String, Object>> recorded;
		synchronized(this) {
			if(this.sink != null) {
				return;
			}
			this.sink = sink;
			if(mode != 0) {
				return;
			}
			// Copied under the lock so the replay below can call the sink without holding the
			// monitor while other threads keep logging.
			recorded = new HashMap<ErrorCode, Map<String, Object>>(this.pendingEvents);
		}

		// Replay the events recorded before a sink was available.
		for(Map.Entry<ErrorCode, Map<String, Object>> entry : recorded.entrySet()) {
			sink.trackEventWithAttributes(entry.getKey().getName(), entry.getValue());
			if(mode != 0) {
				break;
			}
		}

	}

	public void logEvent(final ErrorCode errorCode) {
		this.logEventWithData(errorCode, new HashMap());
	}

	public void logException(final ErrorCode errorCode, final Exception e) {
		this.logEventWithData(errorCode, new LogException(this, e));
	}

	public void logEventWithData(final ErrorCode errorCode, final Map<String, Object> attributes) {
		// Copied so that later changes to the caller's map do not alter the stored or forwarded
		// attributes.
		final HashMap attributesCopy = new HashMap(attributes);
		final ExperimentManager sink;
		synchronized(this) {
			// Each error code is recorded only once.
			if(this.pendingEvents.containsKey(errorCode)) {
				return;
			}
			this.pendingEvents.put(errorCode, attributesCopy);
			sink = this.sink;
			if(Logger3.mode != 0) {
				return;
			}
		}

		// A sink set after the insert replays this event itself.
		if(sink != null) {
			sink.trackEventWithAttributes(errorCode.getName(), attributesCopy);
		}

	}

	public void logMessage(String logLevel) {
		this.logEventWithData(ErrorCode.MESSAGE, new ErrorPayload(logLevel));
	}

	public void logInfo(String tag, String message, final String details) {
		this.logWithFlag(tag, true, message, details);
	}

	public void logDebug(String tag, String message, final String details) {
		this.logWithFlag(tag, false, message, details);
	}

	public void logWithFlag(String tag, boolean logLocally, String message, final String details) {
		if(logLocally) {
			// The info variant logs the message locally, and verbose mode also logs the raw
			// details; the event is recorded in both cases.
			Logger3.debug(tag, keys[0] + message);
		}

		if(SdkConfig.verbose) {
			Logger3.debug(tag, keys[1] + details);
		}

		String encodedDetails;
		// Empty details are stored as they are; any other value goes through TextUtil.encode
		// first.
		if("".equals(details)) {
			encodedDetails = "";
		} else {
			encodedDetails = TextUtil.encode(details);
		}

		this.logEventWithData(ErrorCode.DIAGNOSTIC, new LogAttributes(this, message, encodedDetails));
	}

	public String tagFor(EvalContext context) {
		(new PendingValue(this)).update(null, "");
		return TagRegistry.forContext(context, PendingValue.class);
	}

	public static String sharedTag() {
		return TagRegistry.forClass(PendingValue.class);
	}

	public String tagValue(Object value) {
		// Returns null for anything that is not a PendingValue, including null itself.
		return value instanceof PendingValue?((PendingValue)value).key:null;
	}

	public Object createTag() {
		return new PendingValue(this);
	}
}
