/*
 * Connects the Dart side's scanId calls to a ScanDelegate built for whichever activity the engine
 * is attached to. The channel lives from engine attach to engine detach, but the delegate lives
 * only while an activity is attached. onAttachedToActivity builds the delegate and registers it
 * for activity results and permission results, and onDetachedFromActivity unregisters it and drops
 * it. A configuration change runs that same detach and attach, so the delegate is rebuilt around
 * the new activity. A scanId call that arrives with no activity attached gets a no_activity error
 * instead of reaching a delegate.
 */
package com.vellenex.visonicalerts.enrollment_id_scanner;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The enrollment ID scanner's plugin: the method channel that Dart calls scanId on, and the
 * ScanDelegate of the current activity, which gets that activity's results and permission results.
 */
public class EnrollmentIdScannerPlugin implements FlutterPlugin, ActivityAware,
        MethodChannel.MethodCallHandler {

    /**
     * The Dart side must open a channel with this same name for its calls to reach onMethodCall.
     */
    private static final String CHANNEL = "enrollment_id_scanner";

    private MethodChannel channel;
    private ActivityPluginBinding activityBinding;
    private ScanDelegate delegate;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The handler is cleared before the channel is dropped, so the engine no longer routes
        // calls to this plugin after detach.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        delegate = new ScanDelegate(binding.getActivity());
        // The delegate is registered on the binding it was built for, and onDetachedFromActivity
        // removes it from that same binding.
        binding.addActivityResultListener(delegate);
        binding.addRequestPermissionsResultListener(delegate);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The binding is null if detach comes without an earlier attach; in that case there are no
        // listeners to remove.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(delegate);
            activityBinding.removeRequestPermissionsResultListener(delegate);
            activityBinding = null;
        }
        delegate = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every method name except scanId is answered with notImplemented.
        if ("scanId".equals(call.method)) {
            if (delegate == null) {
                result.error("no_activity", "Enrollment Id scanner requires a foreground activity", null);
                return;
            }
            delegate.scanId(call, result);
        } else {
            result.notImplemented();
        }
    }
}
