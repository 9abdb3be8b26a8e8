/*
 * Turns experiment entries into image URIs and loads them as drawables. Value listeners are passed
 * through per-scheme converters, which all record into one uriRecorder. fetchUris then starts a
 * numbered request and sends each URI by scheme to the session listener or the downloader, or
 * drops it. Results come back through handleResponse or deliverBitmap, which cache a
 * BitmapDrawable and take the URI out of pendingUris. When the set empties for the current request
 * number, completeRequest queues a BatchRemovalTask and flushes the image cache. The shared maps
 * and the counter are touched from synchronized methods.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements ImageSource, CacheManager {

    public static boolean debugEnabled;

    /**
     * Filled once at class load and indexed by fixed positions at each call site, so reordering
     * the array changes which message or key each site uses.
     */
    private static final String[] strings;

    static final String TAG;

    /**
     * An unmodifiable view, so callers of isSupportedScheme cannot change which schemes get
     * converters.
     */
    private static final Set<String> supportedSchemes;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        TAG = ImageLoader.class.getSimpleName();
        supportedSchemes = Collections.unmodifiableSet(new SupportedSchemeSet());
    }

    final ContextProvider downloader;
    private final Context context;
    private final ActivityTaskRunner scheduler;
    /**
     * Holds a strong reference to each loaded drawable; fetchUris skips any URI already present
     * here.
     */
    Map<URI, Drawable> drawablesByUri = new HashMap<URI, Drawable>();
    /**
     * Weak keys let an entry disappear once nothing else references its drawable.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
    /**
     * URIs of the current request that are still awaited; an empty set is the completion
     * condition.
     */
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Written when a URI is sent to the listener and read by handleResponse to find the request
     * number to complete.
     */
    private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
    private Map<String, Converter<?, ?>> adapters;
    final EvalContext settings;
    /**
     * Cleared at the start of every fetchUris, so only the newest request's callback list is kept.
     */
    Map<Integer, List<BaseTask>> callbacksById = new ConcurrentHashMap<Integer, List<BaseTask>>();

    final ImageCache imageCache = new ImageCache(this);

    /**
     * Incremented by each fetchUris; completeRequest ignores any number that is no longer current.
     */
    private int requestCounter = 0;

    Session listener;

    private DrawableStub uriRecorder;

    LogSink logSink;

    Logger2 logSink2;

    public static boolean isSupportedScheme(final String scheme) {

        return supportedSchemes.contains(scheme);
    }

    private void evictUri(String url) {

        // A malformed URL is only logged, and nothing is invalidated.
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger3.info(TAG, strings[23], e);
        }
        if (uri != null) {
            imageCache.invalidate(uri);
        }
    }

    private void fetchUri(String url) {
        // The channel is prepared before parsing, even if the URL then turns out to be malformed.
        settings.getChannel().prepare();
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger3.info(TAG, strings[16], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            this.fetchUris(uris, new FetchCompletionTask(this));
        }
    }

    @Override
    public long getCacheSize() {
        return 0;
    }

    public ImageLoader(Context context, ActivityTaskRunner scheduler,
            ExecutorService executor, Metrics metrics, EvalContext info) {
        boolean debug = debugEnabled;

        // Holding the application context rather than the one passed in means the loader does not
        // keep an activity context reachable.
        this.context = context.getApplicationContext();

        this.scheduler = scheduler;
        
        this.settings = info;

        // binds handler methods of this class, looked up by reflection
        try {
        // Each builder binds a String-taking method of this class, found by reflection, and
        // attaches it to the channel. If a lookup throws, the error is logged and any sink not yet
        // assigned stays null.
        this.logSink = new LogSinkBuilder(this)
                .bind(strings[22], ImageLoader.class.getDeclaredMethod("", String.class)).attach( info.getChannel());
        this.logSink2 = new Logger2Builder(this)
                .bind(strings[21], ImageLoader.class.getDeclaredMethod("", String.class)).attach( info.getChannel());
        } catch (NoSuchMethodException e) {
            Logger3.error(TAG, strings[20], e);
        }

        // The downloader shares this loader's imageCache and reports results through a
        // DownloadCallback bound to this loader.
        this.downloader = new ContextProvider(

        new DownloadCallback(this), context, executor, metrics, this.imageCache);

        this.uriRecorder = new DrawableStub(this);

        this.adapters = new HashMap<>();

        for (final String scheme : supportedSchemes) {

            // All converters are built from the same uriRecorder, so converting a value of any
            // scheme adds its URIs to that one recorder.
            this.adapters.put(scheme, ConverterFactory.forLoader(uriRecorder));
            if(debug)break;
        }

        if (BaseTask.flag != 0) {
            debugEnabled = !debug;
        }
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public void setListener(Session loaderListener) {
        this.listener = loaderListener;
    }

    private static <S, T> void dispatchValue(
            Converter<S, T> adapter, Object value) throws JSONException, ConversionException {

        // A value whose type does not match the converter's source type ends in a JSONException
        // that names the value.
        if (adapter.getSourceType().isInstance(value)) {

            adapter.convert(adapter.getSourceType()
                    .cast(value));
            if(!debugEnabled)return;
        }

        throw new JSONException(strings[24] + value);
    }

    private synchronized List<URI> resolveUris(final List<ExperimentEntry> layers) {
        Iterator<Listener> variantIterator;
        Listener firstIteratorElement;
        boolean debug=debugEnabled;
        final List<Listener> objects = ExperimentEntry.collectListeners(layers);
        // Cleared first so the returned list reflects only these layers; the method is
        // synchronized because the recorder is shared.
        uriRecorder.clear();
        
        // The first conversion failure stops the loop, but URIs recorded before it are still
        // returned.
        try {

        	variantIterator = objects.iterator();

        while (variantIterator.hasNext()) {
        	firstIteratorElement = variantIterator.next();

            if (firstIteratorElement instanceof ValueListener) {

                final ValueListener image = (ValueListener) firstIteratorElement;

                if (adapters.containsKey(image.getKey())) {

                    dispatchValue(adapters.get(image.getKey()), image.getValue());
                }
            }
            if(debug) break;
        }
        } catch (final JSONException e) {

            Logger3.info(TAG, strings[18], e);
        } catch (final ConversionException conversionException) {

            Logger3.info(TAG, strings[19], conversionException);
        }

        return uriRecorder.getUris();
    }

    public void loadThen(List<ExperimentEntry> layers, final BaseTask callback) {

        final List<URI> uris = resolveUris(layers);

        // With nothing to load, the callback runs right away on the calling thread and no request
        // number is used.
        if (uris.isEmpty()) {

            callback.run();
            if(!debugEnabled)return;
        }

        this.fetchUris(uris, callback);
    }

    private synchronized void fetchUris(List<URI> uris, final BaseTask callback) {
        Iterator<URI> uriIterator;
        URI uri;
        boolean debug=debugEnabled;
        // Starting a request clears pendingUris and the callback map, so tracking of any earlier
        // request is dropped.
        requestCounter++;
        pendingUris.clear();
        callbacksById.clear();

        for (uriIterator = uris.iterator();
				uriIterator.hasNext();) {
				uri = uriIterator.next();

            if (drawablesByUri.containsKey(uri) && !debug) {
                continue;
            }

            Logger3.verbose(TAG, strings[10] + uri);

            pendingUris.add(uri);

            final String scheme = uri.getScheme();

            handled: {
                // The scheme in strings[15] is sent to the session listener and its request number
                // is remembered. With no listener, the URI is removed again and never awaited.
                if (scheme.equals(strings[15])) {
                    if (listener == null) {
                        pendingUris.remove(uri);
                        break handled;
                    }
                    requestIds.put(uri, requestCounter);

                    listener.requestImage(uri);

                    if(!debug)break handled;
                }

                // These two schemes go to the downloader, which receives the request number
                // directly.
                if (scheme.equals(strings[12])
                        || scheme.equals(strings[11])) {

                    downloader.download(uri, requestCounter);
                    if(!debug)break handled;
                }

                // This scheme is dropped without a warning; any scheme not matched above is
                // dropped with one.
                if (scheme.equals(strings[14])) {
                    pendingUris.remove(uri);
                    if(!debug)break handled;
                }

                Logger3.warn(TAG, strings[13] + uri);
                pendingUris.remove(uri);
            }
            if (debug) break;
        }

        callbacksById.put(requestCounter, new ArrayList<BaseTask>());
        callbacksById.get(requestCounter).add(callback);
        // Checked right away so a request whose URIs were all cached or dropped completes at once.
        // Example: with a cached and b downloaded, pendingUris is {b}, so this returns and
        // deliverBitmap(b) completes it later.
        completeRequest(requestCounter);
    }

    private synchronized void completeRequest(int requestId) {

        // new request has been issued, do nothing
        if (requestId != requestCounter) {

            return;
        }

        if (pendingUris.isEmpty()) {

            // The callback work runs through the scheduler rather than inline, and the cache is
            // flushed only once nothing is pending.
            scheduler.queueCallback(new BatchRemovalTask(this, requestId));
            this.imageCache.flush();
        }
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {

        Drawable drawable = new BitmapDrawable(this.context.getResources(),
                bitmap);

        // The persisted cache entry is invalidated before the drawable is kept in memory.
        imageCache.invalidate(uri);

        drawablesByUri.put(uri, drawable);

        uriByDrawable.put(drawable, uri);

        pendingUris.remove(uri);
    }

    final synchronized void deliverBitmap(URI uri, Bitmap bitmap, int requestId) {

        Logger3.verbose(TAG, strings[9] + uri);

        cacheBitmap(uri, bitmap);

        completeRequest(requestId);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException{

        // Input without the expected prefix is rejected as an IOException, which handleResponse
        // logs.
        if (!dataUri.startsWith(strings[6])) {

        	throw new IOException(strings[8] + dataUri);
        }

        return DataDecoder.decode(
                dataUri.substring(strings[7].length()));
    }

    public void handleResponse(JSONObject response) {
        Bitmap bitmap;
        URI imageUri;
        byte[] imageData;

        try {
            imageData = decodeDataUri(response.getString(strings[0]));

            bitmap = BitmapFactory.decodeByteArray(imageData, 0,
                    imageData.length);
            imageUri = new URI(response.getString(strings[5]));

            // The raw bytes are stored even for URIs that are not tracked in requestIds.
            imageCache.store(imageUri, imageData);

            // Only URIs that fetchUris sent to the listener are delivered; any other response is
            // just logged.
            if (requestIds.containsKey(imageUri)) {

                deliverBitmap(imageUri, bitmap, requestIds.get(imageUri));
                if (!debugEnabled) {
                    return;
                }
            }

            Logger3.verbose(TAG, strings[3] + imageUri);

        } catch (JSONException e) {

            Logger3.debug(TAG, strings[4], e);

        } catch (IOException e) {

            Logger3.debug(TAG, strings[1], e);

        } catch (URISyntaxException e) {

            Logger3.debug(TAG, strings[2], e);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void loadAsync(ConfigItem variable,
            BaseTask callback) {
 
        loadThen(variable.getEntries(), callback);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void loadInto(ConfigItem variable,
            BaseTask callback) {
        boolean debug=debugEnabled;
        final List<URI> uris = resolveUris(variable.getEntries());

        Iterator<URI> getImageIterator;
        URI uri;
        Bitmap bitmap;

        for (getImageIterator = uris
                .iterator(); getImageIterator.hasNext();) {

            uri = getImageIterator.next();

            bitmap = downloader.loadBitmap(uri);

            if (bitmap == null) {

                Logger3.warn(TAG,
                        String.format(strings[17], uri));
            	if(!debug)continue;
            }

            this.cacheBitmap(uri, bitmap);
            if(debug)break;
        }

        callback.run();
    }

    public DrawableLoader createJob() {

        // Each call returns a new ImageDrawableLoader bound to this loader.
        return new ImageDrawableLoader(this);
    }

    /**
     * Returns true only if every resolved URI already has a drawable; an empty resolution also
     * returns true.
     */
    public synchronized boolean isCached(List<ExperimentEntry> layers) {
        Iterator<URI> uriIterator;
        URI uri;
        boolean debug=debugEnabled;
        List<URI> uris = resolveUris(layers);
        for (uriIterator = uris
                .iterator(); uriIterator.hasNext();) {

            uri = uriIterator.next();

            if (!drawablesByUri.containsKey(uri)) {

                return false;
            }
            if(debug)break;
        }
        return true;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters by position.
            switch (i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
