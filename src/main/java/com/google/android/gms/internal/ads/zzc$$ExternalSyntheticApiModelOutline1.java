/*
 * Static factories that build Android media objects: a codec performance point, a route discovery
 * preference builder, and builders for media metrics events. Each call returns a new object and
 * keeps no state between calls.
 */
package com.google.android.gms.internal.ads;

import android.media.MediaCodecInfo;
import android.media.RouteDiscoveryPreference;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import java.util.List;

public final class zzc$$ExternalSyntheticApiModelOutline1 {
    /**
     * Arguments go to the PerformancePoint constructor in the same order: width, height, then
     * frame rate, for example (1920, 1080, 30).
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * The list gives the preferred route features, and the flag requests an active scan.
     */
    public static RouteDiscoveryPreference.Builder m(List features, boolean shouldPerformActiveScan) {
        return new RouteDiscoveryPreference.Builder(features, shouldPerformActiveScan);
    }

    /**
     * The overloads of m are told apart only by their parameters, so the no-argument form returns
     * a network event builder and m(int) returns a track change builder.
     */
    public static NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder m_2() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder m_3() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder m_4() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int is the track type that the TrackChangeEvent builder requires at construction.
     */
    public static TrackChangeEvent.Builder m(int type) {
        return new TrackChangeEvent.Builder(type);
    }

    public static void m_5() {
    }

    public static void m$1() {
    }
}
