package com.pelbevik.tv.moovitv.players;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.Nullable;

/**
 * Small helpers to report decoder details via {@link MediaCodecList}.
 */
public final class CodecDebugHelper {
    private CodecDebugHelper() {
    }

    /**
     * Returns {@code "yes"}, {@code "no"}, or {@code "n/a"} if unknown.
     * Looks up {@code codecName} among non-encoder codecs. Only answered on Android Q (SDK 29) and newer.
     */
    public static String hardwareAcceleratedLabel(@Nullable String codecName) {
        // isHardwareAccelerated only exists from API 29, so older devices report unknown.
        if (codecName == null || codecName.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "n/a";
        }
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                // Name match is exact and case-sensitive, unlike the substring match used for
                // rules.
                if (info.isEncoder() || !codecName.equals(info.getName())) {
                    continue;
                }
                return info.isHardwareAccelerated() ? "yes" : "no";
            }
        } catch (Throwable ignored) {
            // Any failure while querying codecs is reported as unknown
        }
        // Also reached when no decoder has that name.
        return "n/a";
    }
}
