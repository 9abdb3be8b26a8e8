/*
 * Sends HTTP requests for typed request objects and reports each outcome to a callback. The public
 * fetch methods pair a request with a callback and hand both to executeRequest, which holds the
 * instance lock, so one client runs one request at a time. executeRequest opens the connection
 * through openConnection, sets headers with applyHeaders and writes any body. It then routes a 304
 * to onNotModified, a 200 to onSuccess with the parsed stream, and other codes or URL and I/O
 * errors to onFailure. On every exit the connection is disconnected and a timing trace is written.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    final String apiKey;
    private final KeyValue deviceInfo;
    private final NetworkState networkState;
    final Settings settings;
    private final EvalContext environment;
    final Random random;
    final AtomicBoolean validated = new AtomicBoolean(false);

    public ApiClient(Settings settings, Random random, KeyValue deviceInfo, String apiKey, EvalContext environment, NetworkState networkState) {
        this.settings = settings;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.apiKey = apiKey;
        this.environment = environment;
        this.networkState = networkState;
    }

    /**
     * Shared by all instances; entries are picked by index for log text, header names and values,
     * request methods and the charset used by parseJson.
     */
    private static final String[] strings;

    // String table; every character is XOR-decoded with a five-value key.
    static {
        String[] table = new String[36];
        for (int index = 0; index < table.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles with the position: position 7 gives 7 % 5 = 2, so that character
                // is XORed with 32.
                switch (position % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 50;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 103;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            table[index] = new String(chars).intern();
        }
        strings = table;
    }

    static final String TAG = ApiClient.class.getSimpleName();

    /**
     * The cast assumes an http or https URL; any other scheme throws ClassCastException, which the
     * Throwable catch in executeRequest rethrows after tracing.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        DeviceUtils.tagThreadForTraffic();
        return (HttpURLConnection)url.openConnection();
    }

    /**
     * Returns only after executeRequest does, since the callback runs on this thread; the result
     * is whatever ConnectionCallback stored in the reference, or null if it stored nothing, and by
     * then executeRequest has already called disconnect on that connection.
     */
    public synchronized HttpURLConnection fetchConnection(String userId, String configUrl, Object body) {
        final AtomicReference<HttpURLConnection> reference = new AtomicReference<>(null);

        executeRequest(
                new ConnectionRequest(this, userId, configUrl, body),
                new ConnectionCallback(this, reference));

        return reference.get();
    }

    public synchronized void fetchStringSet(String userId, Callback<Set<String>> callback) {
        executeRequest(new StringSetRequest(this, userId), callback);
    }

    public synchronized void fetchConfig(String userId, String configUrl, Callback<JSONObject> callback) {
        executeRequest(new ConfigRequest(this, userId, configUrl), callback);
    }

    public synchronized void fetchUpdate(String userId, String updateUrl, Callback<JSONObject> callback) {
        executeRequest(new UpdateRequest(this, userId, updateUrl), callback);
    }

    private synchronized <T> void executeRequest(Request<T> request, Callback<T> handler) {
        // When the network is unavailable no connection is opened and no trace is written; only
        // onSkipped is called.
        if (networkState.isUnavailable()) {
            handler.onSkipped();
            return;
        }

        // Start time for the elapsed value written by every exit trace.
        final long start = environment.clock().now();

        Logger3.debug(TAG, strings[24] + request.name + strings[6] + request.url);
        HttpURLConnection httpURLConnection = null;

        // Each way out of the request disconnects and traces with its own message.
        malformedUrl:
        {
            ioFailure:
            {
                try {
                    try {
                        final URL url = new URL(request.url);
                        httpURLConnection = openConnection(url);
                        applyHeaders(httpURLConnection, request.userId);
                        // Default method; it is replaced below when the request carries a body.
                        httpURLConnection.setRequestMethod(strings[15]);

                        if (request.body != null) {
                            // Output must be enabled before getOutputStream, or that call fails.
                            httpURLConnection.setDoOutput(true);
                            httpURLConnection.setRequestMethod(strings[13]);
                            httpURLConnection.setRequestProperty(strings[20], strings[10]);

                            final DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                            byte[] postBytes = ByteUtils.toBytes(request.body);
                            // An empty body is reported but still written, so the request goes
                            // ahead.
                            if (postBytes.length == 0) {
                                environment.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                            }
                            outputStream.write(postBytes);
                            outputStream.flush();
                            outputStream.close();
                        }

                        // A 304 is checked first, then 200, and every other code counts as a
                        // failure.
                        int responseCode = httpURLConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            Logger3.warn(TAG, strings[21] + request.name);
                            handler.onNotModified();
                        } else if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                            // If parse throws an IOException, onSuccess is skipped and the
                            // IOException catch below calls onFailure instead.
                            handler.onSuccess(request.parse(in), httpURLConnection);
                        } else {
                            Logger3.info(TAG, strings[11] + request.name + strings[18] + responseCode);
                            handler.onFailure(httpURLConnection);
                        }

                    } catch (MalformedURLException e) {
                        Logger3.error(TAG, strings[14] + request.name + strings[23], e);
                        // When new URL throws this, no connection exists yet, so onFailure
                        // receives null.
                        handler.onFailure(httpURLConnection);
                        // The labeled breaks skip the inner exit blocks and land on the
                        // disconnect-and-trace block for that failure kind.
                        break malformedUrl;
                    } catch (IOException e) {
                        Logger3.error(TAG, strings[26] + request.name + strings[12], e);
                        handler.onFailure(httpURLConnection);
                        break ioFailure;
                    }
                } catch (Throwable e) {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }

                    Preferences.trace(strings[8] + environment.clock().elapsedSince(start) + strings[19] + request.name + strings[9] + request.url);
                    throw e;
                }

                // Normal completion, whatever the response code was.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

                Preferences.trace(strings[16] + environment.clock().elapsedSince(start) + strings[4] + request.name + strings[2] + request.url);
                return;
            }

            // Reached only through break ioFailure.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

            Preferences.trace(strings[22] + environment.clock().elapsedSince(start) + strings[5] + request.name + strings[17] + request.url);
            return;
        }

        // Reached only through break malformedUrl.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        Preferences.trace(strings[25] + environment.clock().elapsedSince(start) + strings[3] + request.name + strings[7] + request.url);
    }

    /**
     * One combined header value joins the device info and the platform info. The API key and two
     * fixed values are always set, and the user id only when it is non-null.
     */
    private void applyHeaders(HttpURLConnection connection, String userId) {
        final String value = strings[31] + deviceInfo.value + strings[33]
                + FileUtils.platformInfo();

        connection.setRequestProperty(strings[29], value);
        connection.setRequestProperty(strings[28], apiKey);
        connection.setRequestProperty(strings[35], strings[32]);
        connection.setRequestProperty(strings[34], strings[30]);

        if(userId != null) {
            connection.setRequestProperty(strings[27], userId);
        }
    }

    /**
     * Reads the whole stream into memory and decodes it with the charset named by strings[1].
     * Malformed JSON is logged and yields null, while read errors propagate as IOException.
     */
    JSONObject parseJson(InputStream inputStream) throws IOException {
        final String json;
        try {
            json = new String(ByteUtils.readAll(inputStream), strings[1]);
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger3.warn(TAG, strings[0], e);
            return null;
        }
    }

    public static int retryCount = 0;

}
