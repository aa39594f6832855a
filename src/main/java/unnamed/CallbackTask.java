/*
 * Packs a kind number with an owner and an argument so that one Function0 object can stand for
 * many separate callbacks. invoke switches on kind, casts the two stored objects to the types that
 * branch expects, and runs that branch's work. The branches cover ad load, show, close and revenue
 * handling; unregistering a shared network callback; decoding an image into a Drawable; removing a
 * constraint listener; building a JSON alternative-name map; HTTP/2 stream and settings handling;
 * and plain forwarding to other objects. The settings branch, kind 22, builds and queues a kind 23
 * task of this same class, so the merged settings are stored before the listener is told. Casts
 * happen only inside invoke, so a kind paired with the wrong owner or argument type fails there
 * with ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.work.Logger;

import io.fenteno.ext.PLYConnection;
import io.fenteno.ext.PLYDeepLink;
import io.fenteno.ext.PLYDeeplinkManager;
import io.fenteno.ext.presentation.PLYPresentationBase;
import io.fenteno.views.debug.DebugBottomSheet;
import io.fenteno.views.presentation.PLYPresentationView;
import io.fenteno.views.presentation.PLYPresentationViewModel;
import io.fenteno.views.presentation.PresentationViewState;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.json.JsonNames;
import kotlinx.serialization.json.internal.JsonDecodingException;

import okhttp3.internal.platform.Platform;

// Runs one of several callbacks, selected by kind, on the owner and argument it was built with.
public final class CallbackTask implements Function0 {
    /**
     * Chooses the branch in invoke. Values 0 through 28 each have their own case, and any other
     * value, negatives included, falls to the default.
     */
    public final int kind;
    /**
     * First object handed to the chosen branch. Its required type depends on kind, and nothing
     * checks it until invoke runs.
     */
    public final Object owner;
    /**
     * Second object for the branch. For kind 3 it may be null, and then no close callback is run.
     */
    public final Object argument;

    /**
     * Stores the three values as given, without checking that owner and argument fit kind.
     */
    public CallbackTask(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * Merges settings received from the peer into the connection's peer settings and applies the
     * result. Under the writer lock, then the connection lock, it builds the merged set, stores
     * it, queues a kind 23 notice and snapshots the open streams if the size changed. The settings
     * go to connection.writer.settings while only the writer lock is held. Stream windows are
     * adjusted last, outside both connection locks, each under its own stream's lock.
     */
    private final Object applySettings() {
        H2Connection.ReaderRunnable reader = (H2Connection.ReaderRunnable) this.owner;
        H2Settings settings = (H2Settings) this.argument;
        // Held in a Ref so that the writer call and the queued kind 23 task get the same merged
        // object; the task reads element when it runs.
        Ref.ObjectRef<H2Settings> newSettings = new Ref.ObjectRef<>();
        H2Connection connection = reader.connection;
        long windowDelta;
        H2Stream[] streams;
        // The writer lock is taken first and kept through the write below. Other code that
        // synchronizes on writer therefore cannot write between the new settings being stored and
        // their being sent. The inner connection lock covers only the reads and updates of shared
        // connection state.
        synchronized (connection.writer) {
            synchronized (connection) {
                H2Settings original = connection.peerSettings;
                H2Settings merged = new H2Settings();
                // Copies each setting the current peer settings mark as present. Bit id of flags
                // is set when values[id] holds a value, and ids run 0 through 9; for example,
                // flags 0b101 copies ids 0 and 2.
                for (int id = 0; id < 10; id++) {
                    if (((1 << id) & original.flags) != 0) {
                        merged.set(id, original.values[id]);
                    }
                }
                // Overlays the incoming settings, so the incoming value wins where both sets have
                // an id, and old ids the peer did not send are kept. Example: old id 4 = 100,
                // incoming id 4 = 200 and id 7 = 5 give merged 4 = 200 and 7 = 5, plus every other
                // old id.
                for (int id = 0; id < 10; id++) {
                    if (((1 << id) & settings.flags) != 0) {
                        merged.set(id, settings.values[id]);
                    }
                }
                newSettings.element = merged;
                // Difference between the merged and original size() values. For example, 65535
                // before and 100000 after gives 34465, which is added to every stream's write
                // window below; a negative difference shrinks them.
                windowDelta = (long) merged.size() - original.size();
                // Streams are copied to an array only when the delta is non-zero and streams
                // exist. The adjusting loop then runs after the locks are released, over a fixed
                // snapshot.
                if (windowDelta != 0L && !connection.streams.isEmpty()) {
                    streams = connection.streams.values().toArray(new H2Stream[0]);
                } else {
                    streams = null;
                }
                connection.peerSettings = newSettings.element;
                // The listener is notified by a queued kind 23 task rather than called here. The
                // task name joins the connection name with " onSettings".
                connection.taskQueue.execute(connection.connectionName + " onSettings", 0L, true,
                        new CallbackTask(23, connection, newSettings));
            }
            try {
                connection.writer.settings(newSettings.element);
            } catch (IOException e) {
                // A failed write closes the whole connection, passing PROTOCOL_ERROR as both codes
                // and the IOException as the cause.
                H2ErrorCode errorCode = H2ErrorCode.PROTOCOL_ERROR;
                connection.close(errorCode, errorCode, e);
            }
        }
        if (streams != null) {
            for (H2Stream stream : streams) {
                // Each stream changes under its own lock. Waiters are woken only when the window
                // grew, because a smaller window gives nothing new to send.
                synchronized (stream) {
                    stream.writeWindow += windowDelta;
                    if (windowDelta > 0L) {
                        stream.notifyAll();
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Any throwable, checked ones included, is rethrown unchanged. Kinds 15, 18, 20 and 24, the
     * delegating kinds and the default return a value; the rest return Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        // The catch below is there so that checked exceptions from branches such as 15 and 21 can
        // leave a method that declares none.
        try {
            switch (kind) {
                // Drops this callback from the shared map. The shared network callback is
                // unregistered, and its cached state cleared, only when the map becomes empty, so
                // it stays registered while any other entry remains.
                case 0: {
                    ConnectionCallback connectionCallback = (ConnectionCallback) this.owner;
                    ConnectivityManager manager = (ConnectivityManager) this.argument;
                    synchronized (NetworkCallbackShared.LOCK) {
                        Map<?, ?> callbacks = NetworkCallbackShared.CALLBACKS;
                        callbacks.remove(connectionCallback);
                        if (callbacks.isEmpty()) {
                            Logger.get().debug(LogTag.TAG,
                                    "NetworkRequestConstraintController unregister shared callback");
                            manager.unregisterNetworkCallback(
                                    NetworkCallbackShared.networkCallback);
                            // All three shared fields are reset with the unregister, so a later
                            // registration starts from a clean state.
                            NetworkCallbackShared.sharedCallback = null;
                            NetworkCallbackShared.cachedNetwork = null;
                            NetworkCallbackShared.isRegistered = false;
                        }
                    }
                    return Unit.INSTANCE;
                }
                // App open ad load failure. It records the failure if a tracker exists, clears the
                // loading state, the ad and its load time, then either retries or gives up.
                case 1: {
                    AdLoadError error = (AdLoadError) this.owner;
                    Context context = (Context) this.argument;
                    AdLoadFailureReporter.Tracker tracker = AppOpenAdManager.getTracker();
                    if (tracker != null) {
                        tracker.recordFailure();
                    }
                    AppOpenAdManager.finishLoading();
                    AppOpenAdManager.setAd(null);
                    AppOpenAdManager.setLoadTime(0L);
                    String message = "App Open ad failed to load: " + error.getCode();
                    Log.e("QTR (QuartzRiver)", message);
                    AdLoadFailureReporter.Tracker retryTracker = AppOpenAdManager.getTracker();
                    // A retry happens only when a tracker exists and allows one for this error
                    // code. Otherwise the failure is reported under "app_open", the tracker is
                    // reset and notifyLoadFailed is called.
                    if (retryTracker != null && retryTracker.shouldRetry(error.getCode())) {
                        // The tracker is fetched again and null-checked before each use, so one
                        // cleared in between is skipped rather than dereferenced.
                        AdLoadFailureReporter.Tracker currentTracker = AppOpenAdManager.getTracker();
                        if (currentTracker != null) {
                            currentTracker.retry(error.getCode());
                        }
                    } else {
                        AdLoadFailureReporter.reportFailure(context, "app_open", null, error);
                        AdLoadFailureReporter.Tracker currentTracker = AppOpenAdManager.getTracker();
                        if (currentTracker != null) {
                            currentTracker.reset();
                        }
                        AppOpenAdManager.notifyLoadFailed();
                    }
                    return Unit.INSTANCE;
                }
                // App open ad impression. valueMicros is divided by one million, so 1250000 micros
                // is logged and recorded as 1.25 in the given currency.
                case 2: {
                    AdRevenue revenue = (AdRevenue) this.owner;
                    Activity activity = (Activity) this.argument;
                    double valueInDollars = revenue.valueMicros / 1E06;
                    String currencyCode = revenue.currencyCode;
                    String message = "App Open ad impression - Value: " + valueInDollars + " " +
                            currencyCode;
                    AdLogger.log(message);
                    AdAnalytics.logAdRevenue(activity, "app_open", valueInDollars,
                            currencyCode);
                    return Unit.INSTANCE;
                }
                // Runs after an app open ad closes. It clears the showing flag and the ad, calls
                // loadAd with the activity, and calls the optional close callback last.
                case 3: {
                    Activity activity = (Activity) this.owner;
                    Function0 onAdClosed = (Function0) this.argument;
                    AppOpenAdManager.setShowing(false);
                    AppOpenAdManager.setAd(null);
                    AppOpenAdManager.loadAd(activity);
                    if (onAdClosed != null) {
                        onAdClosed.invoke();
                    }
                    return Unit.INSTANCE;
                }
                // Banner loaded. It resets the retry tracker, stores the ad and the view the ad
                // builds for the banner's activity, and marks the banner loaded at the current
                // time in milliseconds. It then attaches an event callback and notifies the
                // banner.
                case 4: {
                    AdMobBanner banner = (AdMobBanner) this.owner;
                    BannerAdHandle bannerAd = (BannerAdHandle) this.argument;
                    AdMobBanner.getTracker(banner).reset();
                    AdMobBanner.setBannerAd(banner, bannerAd);
                    AdMobBanner.setAdView(banner, bannerAd.getView(
                            AdMobBanner.getActivity(banner)));
                    AdMobBanner.setLoaded(banner, true);
                    AdMobBanner.finishLoading(banner);
                    AdMobBanner.setLoadTime(banner, System.currentTimeMillis());
                    String message = "AdMob " +
                            AdMobBanner.getLabel(banner) + " is loaded successfully";
                    AdLogger.log(message);
                    bannerAd.setAdEventCallback(
                            new BannerAdEventCallback(banner));
                    banner.notifyLoaded();
                    return Unit.INSTANCE;
                }
                // Banner load failure. The failure is recorded and the banner is marked not loaded
                // before the retry decision. Without a retry, the failure is reported as
                // "banner_small" or "banner_medium" by banner size, the banner is notified with
                // the code, and the tracker is reset last.
                case 5: {
                    AdMobBanner banner = (AdMobBanner) this.owner;
                    AdLoadError error = (AdLoadError) this.argument;
                    AdMobBanner.getTracker(banner).recordFailure();
                    String message = "AdMob " +
                            AdMobBanner.getLabel(banner) + " failed to load: " + error.getCode();
                    AdLogger.log(message);
                    AdMobBanner.setLoaded(banner, false);
                    AdMobBanner.finishLoading(banner);
                    if (AdMobBanner.getTracker(banner).shouldRetry(error.getCode())) {
                        AdMobBanner.getTracker(banner).retry(error.getCode());
                    } else {
                        String errorAdType = AdMobBanner.isSmall(banner)
                                ? "banner_small" : "banner_medium";
                        AdLoadFailureReporter.reportFailure(
                                AdMobBanner.getActivity(banner), errorAdType, null, error);
                        banner.notifyLoadFailed(error.getCode());
                        AdMobBanner.getTracker(banner).reset();
                    }
                    return Unit.INSTANCE;
                }
                // Banner impression, using the same micros conversion as kind 2. The revenue type
                // is "small_banner" or "banner", which are not the names kind 5 uses for failures.
                case 6: {
                    AdRevenue revenue = (AdRevenue) this.owner;
                    AdMobBanner banner = (AdMobBanner) this.argument;
                    double valueInDollars = revenue.valueMicros / 1E06;
                    String currencyCode = revenue.currencyCode;
                    String message = AdMobBanner.getLabel(banner) + " ad impression - Value: " + valueInDollars + " " +
                            currencyCode;
                    AdLogger.log(message);
                    AdAnalytics.logAdRevenue(
                            AdMobBanner.getActivity(banner),
                            AdMobBanner.isSmall(banner) ? "small_banner" : "banner",
                            valueInDollars,
                            currencyCode
                    );
                    return Unit.INSTANCE;
                }
                // Interstitial load failure. In the shared per-unit maps, this ad unit's loading
                // flag is set to FALSE and any stored ad is removed. The manager then retries, or
                // reports "interstitial", calls handleFailure and resets the tracker.
                case 7: {
                    InterstitialAdManager interstitial = (InterstitialAdManager) this.owner;
                    AdLoadError error = (AdLoadError) this.argument;
                    interstitial.getTracker().recordFailure();
                    InterstitialAdManager.getLoadingMap().put(InterstitialAdManager.getAdUnitId(interstitial), Boolean.FALSE);
                    InterstitialAdManager.getAdMap().remove(InterstitialAdManager.getAdUnitId(interstitial));
                    String message = "Interstitial ad failed to load: " + error.getCode();
                    Log.e("QTR (QuartzRiver)", message);
                    if (interstitial.getTracker().shouldRetry(error.getCode())) {
                        interstitial.getTracker().retry(error.getCode());
                    } else {
                        AdLoadFailureReporter.reportFailure(
                                InterstitialAdManager.getActivity(interstitial), "interstitial", null, error);
                        interstitial.handleFailure();
                        interstitial.getTracker().reset();
                    }
                    return Unit.INSTANCE;
                }
                // Interstitial loaded. The ad is stored both in the per-unit map and on this
                // manager, with the load time in milliseconds. Immersive mode is set before the
                // load is announced.
                case 8: {
                    InterstitialAdManager interstitial = (InterstitialAdManager) this.owner;
                    FullScreenAd ad = (FullScreenAd) this.argument;
                    interstitial.getTracker().reset();
                    InterstitialAdManager.getLoadingMap().put(InterstitialAdManager.getAdUnitId(interstitial), Boolean.FALSE);
                    InterstitialAdManager.getAdMap().put(InterstitialAdManager.getAdUnitId(interstitial), ad);
                    InterstitialAdManager.setAd(interstitial, ad);
                    InterstitialAdManager.getLoadTimeMap().put(InterstitialAdManager.getAdUnitId(interstitial), System.currentTimeMillis());
                    ad.setImmersiveMode();
                    InterstitialAdManager.notifyLoaded(interstitial);
                    ad.setAdEventCallback(new InterstitialEventCallback(interstitial));
                    return Unit.INSTANCE;
                }
                // Interstitial impression, converted from micros as in kind 2 and recorded under
                // "interstitial".
                case 9: {
                    AdRevenue revenue = (AdRevenue) this.owner;
                    InterstitialAdManager interstitial = (InterstitialAdManager) this.argument;
                    double valueInDollars = revenue.valueMicros / 1E06;
                    String currencyCode = revenue.currencyCode;
                    String message = "Interstitial ad impression - Value: " + valueInDollars + " " +
                            currencyCode;
                    AdLogger.log(message);
                    AdAnalytics.logAdRevenue(InterstitialAdManager.getActivity(interstitial), "interstitial",
                            valueInDollars, currencyCode);
                    return Unit.INSTANCE;
                }
                // A show failure only logs the message and calls handleFailure. Unlike a load
                // failure, it leaves the tracker and the per-unit maps alone.
                case 10: {
                    AdShowError error = (AdShowError) this.owner;
                    InterstitialAdManager interstitial = (InterstitialAdManager) this.argument;
                    String message = "Ad failed to show: ".concat(error.message);
                    Log.e("QTR (QuartzRiver)", message);
                    interstitial.handleFailure();
                    return Unit.INSTANCE;
                }
                // The rewarded counterpart of kind 8, with a success log line added.
                case 11: {
                    RewardedAdManager rewarded = (RewardedAdManager) this.owner;
                    RewardedFullScreenAd ad = (RewardedFullScreenAd) this.argument;
                    rewarded.getTracker().reset();
                    RewardedAdManager.getLoadingMap().put(RewardedAdManager.getAdUnitId(rewarded), Boolean.FALSE);
                    RewardedAdManager.getAdMap().put(RewardedAdManager.getAdUnitId(rewarded), ad);
                    RewardedAdManager.setAd(rewarded, ad);
                    RewardedAdManager.getLoadTimeMap().put(RewardedAdManager.getAdUnitId(rewarded), System.currentTimeMillis());
                    AdLogger.log("Rewarded ad loaded successfully");
                    ad.setImmersiveMode();
                    rewarded.notifyLoaded();
                    ad.setAdEventCallback(new RewardedEventCallback(rewarded));
                    return Unit.INSTANCE;
                }
                // The rewarded counterpart of kind 7, reported as "rewarded".
                case 12: {
                    RewardedAdManager rewarded = (RewardedAdManager) this.owner;
                    AdLoadError error = (AdLoadError) this.argument;
                    rewarded.getTracker().recordFailure();
                    RewardedAdManager.getLoadingMap().put(RewardedAdManager.getAdUnitId(rewarded), Boolean.FALSE);
                    RewardedAdManager.getAdMap().remove(RewardedAdManager.getAdUnitId(rewarded));
                    String message = "Rewarded ad failed to load: " + error.getCode();
                    Log.e("QTR (QuartzRiver)", message);
                    if (rewarded.getTracker().shouldRetry(error.getCode())) {
                        rewarded.getTracker().retry(error.getCode());
                    } else {
                        AdLoadFailureReporter.reportFailure(
                                RewardedAdManager.getActivity(rewarded), "rewarded", null, error);
                        rewarded.handleFailure();
                        rewarded.getTracker().reset();
                    }
                    return Unit.INSTANCE;
                }
                // Rewarded impression, converted from micros as in kind 2.
                case 13: {
                    AdRevenue revenue = (AdRevenue) this.owner;
                    RewardedAdManager rewarded = (RewardedAdManager) this.argument;
                    double valueInDollars = revenue.valueMicros / 1E06;
                    String currencyCode = revenue.currencyCode;
                    String message = "Rewarded ad impression - Value: " + valueInDollars + " " +
                            currencyCode;
                    AdLogger.log(message);
                    AdAnalytics.logAdRevenue(RewardedAdManager.getActivity(rewarded), "rewarded",
                            valueInDollars, currencyCode);
                    return Unit.INSTANCE;
                }
                // The rewarded counterpart of kind 10.
                case 14: {
                    AdShowError error = (AdShowError) this.owner;
                    RewardedAdManager rewarded = (RewardedAdManager) this.argument;
                    String message = "Ad failed to show: ".concat(error.message);
                    Log.e("QTR (QuartzRiver)", message);
                    rewarded.handleFailure();
                    return Unit.INSTANCE;
                }
                // Decodes the request's data into a Drawable and returns it. The opened source is
                // always closed: with the thrown error attached on failure, and with null on
                // success.
                case 15: {
                    ImageLoadRequest request = (ImageLoadRequest) this.owner;
                    Ref.BooleanRef holder = (Ref.BooleanRef) this.argument;
                    FileSource source = ImageSources.open(request.data, request.fileSystem);
                    Drawable drawable;
                    try {
                        // When no direct decoder source can be made, the whole content is read
                        // into a direct ByteBuffer and decoded from that.
                        ImageDecoder.Source decoderSource = ImageSourceFactory.create(source, request.options, true);
                        if (decoderSource == null) {
                            BufferedImageSource bufferedSource = source.buffered();
                            ByteBuffer byteBuffer;
                            try {
                                // Requesting up to Long.MAX_VALUE bytes buffers everything the
                                // source holds, and that buffered size then sets the ByteBuffer's
                                // capacity.
                                bufferedSource.request(Long.MAX_VALUE);
                                byteBuffer = ByteBuffer.allocateDirect((int) bufferedSource.getBuffer().size);
                                // Reads in a loop, because a single read may not move all the
                                // buffered bytes.
                                while (!bufferedSource.getBuffer().exhausted()) {
                                    bufferedSource.getBuffer().read(byteBuffer);
                                }
                                ((Buffer) byteBuffer).flip();
                            } catch (Throwable t1) {
                                // On failure, closeFinally closes the buffered source and adds any
                                // close error to the original as suppressed, and the original is
                                // rethrown.
                                try {
                                    throw t1;
                                } finally {
                                    CloseableKt.closeFinally(bufferedSource, t1);
                                }
                            }
                            // On success it is closed before decoding, because the bytes now live
                            // in byteBuffer.
                            bufferedSource.close();
                            decoderSource = ImageDecoder.createSource(byteBuffer);
                        }
                        // The decoder listener is built from request and holder. Holder is a
                        // BooleanRef shared with whoever built this task, so any value stored in
                        // it during decoding is visible to them after invoke returns.
                        drawable = ImageDecoder.decodeDrawable(
                                decoderSource, new ImageDecoderListener(request, holder));
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(source, t);
                        }
                    }
                    CloseableKt.closeFinally(source, null);
                    return drawable;
                }
                // Removes a listener under the tracker's lock. Tracking stops only when this call
                // really removed the listener and left the set empty, so removing the same
                // listener twice does not stop tracking twice.
                case 16: {
                    ConstraintWatcher watcher = (ConstraintWatcher) this.owner;
                    ConstraintStateListener listener = (ConstraintStateListener) this.argument;
                    ConstraintStateTracker tracker = watcher.tracker;
                    synchronized (tracker.lock) {
                        if (tracker.listeners.remove(listener) &&
                                tracker.listeners.isEmpty()) {
                            tracker.stopTracking();
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Hands a kind 29 WorkRunnable for the id to the task executor, then calls
                // scheduleWork with the context, executor and tag right away, without waiting for
                // the runnable.
                case 17: {
                    WorkUpdater work = (WorkUpdater) this.owner;
                    UUID id = (UUID) this.argument;
                    WorkTaskExecutor taskExecutor = work.taskExecutor;
                    taskExecutor.execute(new WorkRunnable(29, work, id));
                    WorkSchedulerHelper.scheduleWork(work.context, work.taskExecutor, work.workTag);
                    return Unit.INSTANCE;
                }
                // Returns a flow made from a producer that pairs the builder with the scope.
                case 18: {
                    FlowSource.Builder builder = (FlowSource.Builder) this.owner;
                    FlowScope scope = (FlowScope) this.argument;
                    return FlowFactory.create(new ScopedProducer<>(builder, scope));
                }
                case 19:
                    return DebugBottomSheet.showConnection((DebugBottomSheet) this.owner, (PLYConnection) this.argument);
                // Returns the serializer's descriptor if it already has one. Otherwise it builds
                // an enum descriptor named by the argument, with one element per constant in array
                // order. A descriptor built here is returned without being stored on the
                // serializer.
                case 20: {
                    EnumValuesSerializer serializer = (EnumValuesSerializer) this.owner;
                    String name = (String) this.argument;
                    SerialDescriptorCache cache = serializer.descriptor;
                    if (cache == null) {
                        Enum[] values = serializer.values;
                        cache = new EnumSerialDescriptor(name, values.length);
                        for (Enum enumConstant : values) {
                            cache.addElement(enumConstant.name(), false);
                        }
                    }
                    return cache;
                }
                // Hands a new stream to the connection listener. An IOException from the listener
                // is logged at INFO with the connection name, and the stream is closed with
                // PROTOCOL_ERROR. A further IOException from that close is dropped, so the branch
                // still returns Unit.
                case 21: {
                    H2Connection connection = (H2Connection) this.owner;
                    H2Stream stream = (H2Stream) this.argument;
                    try {
                        connection.listener.onStream(stream);
                    } catch (IOException e) {
                        Platform.get().log("Http2Connection.Listener failure for " + connection.connectionName, Platform.INFO, e);
                        try {
                            stream.close(H2ErrorCode.PROTOCOL_ERROR, e);
                        } catch (IOException ignored) {
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 22:
                    return applySettings();
                // Queued by applySettings. It reads element only when it runs, and element holds
                // the merged settings stored before the task was queued.
                case 23: {
                    H2Connection connection = (H2Connection) this.owner;
                    Ref.ObjectRef newSettings = (Ref.ObjectRef) this.argument;
                    connection.listener.onSettings(connection,
                            (H2Settings) newSettings.element);
                    return Unit.INSTANCE;
                }
                // Maps each alternative name from a JsonNames annotation to the index of the
                // element that declares it, after validateNames has checked the context against
                // the reader.
                case 24: {
                    JsonElementReader reader = (JsonElementReader) this.owner;
                    JsonContext context = (JsonContext) this.argument;
                    Map<String, Integer> result = new LinkedHashMap<>();
                    JsonNamesKt.validateNames(context, reader);
                    int elementsCount = reader.getElementsCount();
                    for (int i = 0; i < elementsCount; i++) {
                        Iterable<?> annotations = reader.getElementAnnotations(i);
                        ArrayList<Object> destination = new ArrayList<>();
                        for (Object element : annotations) {
                            if (element instanceof JsonNames) {
                                destination.add(element);
                            }
                        }
                        // Only an element with exactly one JsonNames annotation contributes
                        // names. Zero, or two or more, contributes none.
                        JsonNames namesAnnotation = (JsonNames) (destination.size() == 1 ? destination.get(0) : null);
                        if (namesAnnotation != null) {
                            String[] names = namesAnnotation.names();
                            if (names != null) {
                                for (String name : names) {
                                    // Error messages say "enum value" when the reader's kind is
                                    // ENUM, and "property" otherwise.
                                    String suggestion = Intrinsics.areEqual(
                                            reader.getKind(),
                                            SerialKind.ENUM.INSTANCE) ?
                                            "enum value" : "property";
                                    // A name already claimed, either by another element or earlier
                                    // in the same element's list, fails decoding with a message
                                    // naming both elements. For example, elements 0 and 2 both
                                    // listing "id" throw when element 2 is reached.
                                    if (result.containsKey(name)) {
                                        String message = "The suggested name '" + name + "' for " + suggestion + " " +
                                                reader.getElementName(i) + " is already one of the names for " +
                                                suggestion + " " +
                                                reader.getElementName(MapsKt.getValue(result, name)) + " in " + reader;
                                        throw new JsonDecodingException(JsonExceptions.buildMessage(message, -1, null, null, null));

                                    } else {
                                        // LinkedHashMap keeps names in the order they were met, so
                                        // element 0's names come before element 1's.
                                        result.put(name, i);
                                    }
                                }
                            }
                        }
                    }
                    // An empty result becomes the library's shared empty map instead of an empty
                    // LinkedHashMap.
                    return result.isEmpty() ? MapsKt.emptyMap() : result;
                }
                // Kinds 19 and 25 to 28 only forward owner and argument to a static method and
                // return its result.
                case 25:
                    return PLYDeeplinkManager.recordOpened((PLYDeepLink) this.owner, (PLYPresentationBase.Loaded) this.argument);
                case 26:
                    return PLYPresentationView.showWebCheckout((PLYPresentationView) this.owner,
                            (PresentationViewState.ShowWebCheckoutDialog) this.argument);
                case 27:
                    return PLYPresentationView.closeThen((PLYPresentationView) this.owner, (Function0) this.argument);
                case 28:
                    return PLYPresentationViewModel.recordError((PLYPresentationViewModel) this.owner, (Throwable) this.argument);
                // Any kind not listed, negatives included, parses the argument as a CharSequence
                // with the owner as a Parser.
                default:
                    return ((Parser) this.owner).parse((CharSequence) this.argument);
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached; it lets the catch block end
            // in a throw.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged,
        // whatever T is inferred to be.
        throw (T) thrown;
    }
}
