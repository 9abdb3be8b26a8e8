package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Tracks which state the SDK is in, e.g. enabled, suspended or running.
 *
 * All the logic is contained within this class.
 * It is static methods operating on static fields.
 */
public class StateManager {
    private static final String className = StateManager.class.getSimpleName();

    private static final String[] lookupStrings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private static SdkState state = SdkState.UNSET;
    private static SdkState cachedState = SdkState.UNSET;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Generates a predictable value between 0 and 1 per app key
    private static boolean isInRollout(UUID accountId,
                                       SdkState rolloutState) {
        boolean result;
        if (cachedState == rolloutState) {
            result = true;
        } else {
            // Extract the lower 28 bits and normalise to 1
            // and then check whether that fraction is below the target level
            long leastSigBits28 = 0xFFFFFFFL & accountId.getLeastSignificantBits();
            double accountFraction = ((double) leastSigBits28) / 0xFFFFFFFL;
            result = accountFraction < rolloutState.getFraction();
        }
        return result;
    }

    // Loads the cached state, if one was saved.
    private static void loadState(Context context) {
        // The default state value to use if the state file is either not available or invalid.
        cachedState = SdkState.UNSET;
        long proposedStateValue = cachedState.getValue();

        // Cached state stored as a text file.
        File stateFile = new File(lookupStrings[4], lookupStrings[2]);
        final String cachedSdkState = FileUtils.readString(stateFile);

        // If there is a saved value, set the proposed state to said value.
        if (cachedSdkState != null) {
            try {
                proposedStateValue = Long.parseLong(cachedSdkState);
            } catch (Exception ex) {
                Logger3.error(className, lookupStrings[3] + cachedSdkState, ex);
            }
        }

        // Use the proposed state if possible - otherwise we'll stick with the default state.
        // This should ensure that we never exit this block of code with a null state.
        for (SdkState enumState : SdkState.values()) {
            if (enumState.getValue() == proposedStateValue) {
                cachedState = enumState;
                break;
            }
        }

        // Was a cached state found?
        if (cachedSdkState != null)
            Logger3.debug(className, (lookupStrings[1] + cachedState.getValue()));
    }

    // A way to initialise and/or refresh the current state.
    public static void refreshState(Context context,
                                    String appKey,
                                    GateCheck gateChecker) {
        // Our initial SDK state will be 'OFF'.
        state = SdkState.OFF;

        // Load anything we have saved.
        loadState(context);

        // Is the app key in the proper format?
        UUID accountId;

        try {
            accountId = UUID.fromString(appKey);
        } catch (Exception e) {
            return;
        }

        if (gateChecker.mightBeInDeveloperMode()) {
            // Use the cached state if there is one, otherwise the remote state
            if (cachedState != SdkState.UNSET) {
                state = cachedState;
            } else if (gateChecker.isEnabled()) {
                state = SdkState.ENABLED;
            } else {
                state = SdkState.OFF;
            }
        } else {
            if (cachedState != SdkState.UNSET) {
                // If we are using a cached state
                state = cachedState;
            } else {
                // Check if the remote state is on
                if (gateChecker.isEnabled()) {
                    // If ON, check if we are in the enabled bracket
                    if (isInRollout(accountId, SdkState.ENABLED)) {
                        state = SdkState.ENABLED;
                    } else {
                        state = SdkState.HELD_BACK;
                    }
                    if (state == SdkState.ENABLED) {
                        // Enabled apps may also be in the running bracket
                        if (isInRollout(accountId, SdkState.RUNNING)) {
                            state = SdkState.RUNNING;
                        }
                    }
                } else {
                    // if we're disabled do we need to suspend
                    if (isInRollout(accountId, SdkState.SUSPENDED)) {
                        state = SdkState.SUSPENDED;
                    } else {
                        // check if we should run
                        if (isInRollout(accountId, SdkState.RUNNING)) {
                            state = SdkState.RUNNING;
                        }
                    }
                }
            }
        }
        Logger3.debug(className, (lookupStrings[0] + state.getValue()));
    }

    // Methods for checking the current state
    public static int getStateValue() {
        return state.getValue();
    }

    public static boolean isEnabled() {
        return (state == SdkState.ENABLED) || (state == SdkState.RUNNING);
    }

    public static boolean isSuspended() {
        return state == SdkState.SUSPENDED;
    }

    public static boolean isRunning() {
        return state == SdkState.RUNNING;
    }
}
