/*
 * Schedules the attached ExperimentManager's uploadEvents on an executor, and in upload() builds
 * and posts one JSON body. uploadNow replaces any pending run with an immediate one.
 * scheduleUpload sets a delayed run only when none is pending or running, so a burst of calls
 * becomes one upload. The manager, the scheduled run and the shutdown flag are guarded by the
 * object lock, and after shutdown no new run is scheduled.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// posts the experiment results to the upload url; runs the manager's upload now or after a delay
class EventUploader implements Runnable {
    private static final String TAG = EventUploader.class.getSimpleName();
    private static final String key = "";

    private final ApiClient client;
    private final String uploadUrl;
    private final ScheduledExecutorService executor;
    private final long delayMillis;
    /**
     * Set by attach; until it is set, a run does nothing.
     */
    private ExperimentManager manager;
    /**
     * The most recently scheduled run, kept so it can be cancelled or checked for completion.
     */
    private ScheduledFuture<?> scheduled;
    private boolean shutdown = false;

    EventUploader(ApiClient client, String uploadUrl, ScheduledExecutorService executor, long delayMillis) {
        this.client = client;
        this.uploadUrl = uploadUrl;
        this.executor = executor;
        this.delayMillis = delayMillis;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    synchronized void uploadNow() {
        if (shutdown) {
            return;
        }
        if (scheduled != null) {
            // cancel(false) drops a run that has not started, but lets one already running finish.
            scheduled.cancel(false);
        }
        scheduled = executor.schedule(this, 0, TimeUnit.MILLISECONDS);
    }

    // one upload after the delay; calls meanwhile join it
    synchronized void scheduleUpload() {
        // A run that is still waiting or executing blocks a new one; for example, three calls
        // within the delay give a single upload.
        if (shutdown || (scheduled != null && !scheduled.isDone())) {
            return;
        }
        scheduled = executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        ExperimentManager target;
        // The manager is read under the lock but called outside it, so uploadEvents runs without
        // holding this object's lock.
        synchronized (this) {
            target = manager;
        }
        if (target != null) {
            target.uploadEvents();
        }
    }

    /**
     * Returns the connection once the response code has been read, or null if building the body or
     * the request failed; the connection is left open for the caller.
     */
    HttpURLConnection upload(List experimentNodes, ConfigRoot state, ExperimentSnapshot2 stats,
                             Map<String, Object> productState, Map<String, Object> userState,
                             long statsEpoch, List pendingEvents, ExperimentSnapshot snapshot) {
        try {
            JSONObject body = new JSONObject();
            body.put(key, state.toJson());
            body.put(key, stats.toJson());
            body.put(key, new JSONObject(productState));
            body.put(key, new JSONObject(userState));
            body.put(key, statsEpoch);
            body.put(key, new JSONArray(pendingEvents));
            body.put(key, experimentNodes.size());
            // The enrolled ids are added only when a snapshot is passed.
            if (snapshot != null) {
                body.put(key, new JSONArray(snapshot.getEnrolledIds()));
            }

            HttpURLConnection connection = client.openConnection(new URL(uploadUrl));
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is sent as UTF-8 JSON text, and the stream is closed before the response is
            // read.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code makes the request complete before returning; the code
            // itself is not checked here.
            connection.getResponseCode();
            return connection;
        } catch (JSONException e) {
            Logger3.error(TAG, key, e);
        } catch (IOException e) {
            Logger3.error(TAG, key, e);
        }
        return null;
    }

    synchronized void shutdown() {
        // Set under the lock, so later uploadNow and scheduleUpload calls return at once; a run
        // that is already executing is not interrupted.
        shutdown = true;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
    }
}
