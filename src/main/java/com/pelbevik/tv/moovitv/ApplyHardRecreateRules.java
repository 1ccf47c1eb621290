package com.pelbevik.tv.moovitv;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

/**
 * Evaluates a JSON string array of rules {@code "MODEL;codec_substring"}.
 * If any rule matches {@link Build#MODEL} (exact, or {@code "*"} as model) and the device reports a
 * decoder whose {@link android.media.MediaCodecInfo#getName()} contains {@code codec_substring},
 * {@link #isUseApplyHardRecreate} returns true until the next {@link #evaluateAndSet} call.
 */
public final class ApplyHardRecreateRules {

    private static final String TAG = "PELBEVIK applyHardRules";

    /**
     * Volatile so a value written by evaluateAndSet is seen by readers on other threads without
     * locking.
     */
    private static volatile boolean useApplyHardRecreatePlayer;

    private ApplyHardRecreateRules() {
    }

    public static boolean isUseApplyHardRecreate() {
        return useApplyHardRecreatePlayer;
    }

    /**
     * Evaluates the given rules against this device; {@code null} or an empty array
     * turns the flag off.
     */
    public static void evaluateAndSet(@Nullable JSONArray rules) {
        if (rules == null || rules.length() == 0) {
            useApplyHardRecreatePlayer = false;
            Log.d(TAG, "rules empty -> useApplyHardRecreatePlayer=false");
            return;
        }

        // A null model becomes "" so it can only match the "*" wildcard, never an exact rule.
        String model = Build.MODEL != null ? Build.MODEL : "";
        boolean matched = false;
        for (int i = 0; i < rules.length(); i++) {
            String rule = rules.optString(i, "").trim();
            if (rule.isEmpty()) {
                continue;
            }
            int semi = rule.indexOf(';');
            // Rejects rules with no separator, an empty model before it, or nothing after it; only
            // the first semicolon splits, so "A;b;c" gives codec "b;c".
            if (semi <= 0 || semi >= rule.length() - 1) {
                Log.w(TAG, "skip malformed rule (need MODEL;codec): " + rule);
                continue;
            }
            String ruleModel = rule.substring(0, semi).trim();
            String codecSub = rule.substring(semi + 1).trim();
            // Model is compared exactly and case-sensitively after trimming; "*" matches every
            // device.
            if (!modelMatches(ruleModel, model)) {
                continue;
            }
            if (deviceHasDecoderContaining(codecSub)) {
                matched = true;
                Log.d(TAG, "matched rule: " + rule);
                // The first matching rule is enough; later rules are not evaluated.
                break;
            }
        }
        // Written once after the loop, so readers never see a partial result; no match resets the
        // flag to false.
        useApplyHardRecreatePlayer = matched;
        Log.d(TAG, "useApplyHardRecreatePlayer=" + useApplyHardRecreatePlayer + "; MODEL=" + model);
    }

    private static boolean modelMatches(@NonNull String ruleModel, @NonNull String deviceModel) {
        if ("*".equals(ruleModel)) {
            return true;
        }
        return ruleModel.equals(deviceModel);
    }

    private static boolean deviceHasDecoderContaining(@NonNull String codecSubstring) {
        // An empty substring would match every decoder, so it is treated as no match.
        if (codecSubstring.isEmpty()) {
            return false;
        }
        // ALL_CODECS also lists codecs unsuitable for normal playback, so those names can match
        // too.
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            String name = info.getName();
            if (name != null && name.contains(codecSubstring)) {
                return true;
            }
        }
        return false;
    }
}
