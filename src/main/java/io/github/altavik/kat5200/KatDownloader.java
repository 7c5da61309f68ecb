package io.github.altavik.kat5200;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPS downloader for ROM files.
 *
 * <p>Downloads are streamed incrementally to the destination file, so heap
 * usage stays flat regardless of file size.</p>
 *
 * <p>Progress is reported via {@link #nativeProgress(int)} while a download
 * runs.</p>
 */
public final class KatDownloader {
    private static final String TAG = "kat5200";
    private static final String USER_AGENT = "kat5200/1.0.2";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_ATTEMPTS = 4;

    private KatDownloader() {}

    /**
     * Downloads {@code urlString} to {@code destPath}, retrying transient
     * failures (timeouts, connection resets, server errors) with backoff.
     *
     * @return true on success, false on failure or interruption.
     */
    public static boolean downloadToFile(String urlString, String destPath) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            if (attempt > 1) {
                try {
                    // Linear backoff: waits 1 s before attempt 2, 2 s before attempt 3 and 3 s
                    // before attempt 4, so the sleeps add up to at most 6 s.
                    Thread.sleep((attempt - 1) * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after this returns false.
                    Thread.currentThread().interrupt();
                    return false;
                }
                Log.i(TAG, "ROM download: retrying (attempt " + attempt + " of " + MAX_ATTEMPTS + ")");
            }
            int result = attemptDownload(urlString, destPath);
            if (result > 0) {
                return true;
            }
            if (result < 0) {
                // Permanent failure (bad URL, HTTP 4xx, policy) — never retry.
                return false;
            }
            // result == 0: transient failure, loop to the next attempt.
        }
        Log.e(TAG, "ROM download: giving up after repeated errors");
        return false;
    }

    /**
     * One download attempt: returns 1 on success, -1 on a permanent failure,
     * 0 on a transient failure.
     */
    private static int attemptDownload(String urlString, String destPath) {
        HttpURLConnection conn = null;
        try {
            // Follow redirects manually, but only to HTTPS targets.
            String location = urlString;
            int hops = 0;
            while (true) {
                // The check runs before each request, so up to MAX_REDIRECTS (5) redirects are
                // followed and the sixth is refused as a permanent failure.
                if (hops > MAX_REDIRECTS) {
                    Log.e(TAG, "ROM download: too many redirects");
                    return -1;
                }
                if (!location.regionMatches(true, 0, "https://", 0, 8)) {
                    Log.e(TAG, "ROM download: refusing non-HTTPS URL: " + location);
                    return -1;
                }
                conn = (HttpURLConnection) new URL(location).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                // Redirects are handled in this loop so that each Location target passes the HTTPS
                // check above.
                conn.setInstanceFollowRedirects(false);
                conn.connect();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String next = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (next == null) {
                        Log.e(TAG, "ROM download: redirect with no Location header");
                        return -1;
                    }
                    location = new URL(new URL(location), next).toString();
                    hops++;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "ROM download: server returned HTTP " + code
                            + (code >= 500 ? " (will retry)" : ""));
                    // 5xx server hiccups are worth retrying; 4xx is final.
                    return code >= 500 ? 0 : -1;
                }
                break;
            }

            // -1 means the length is unknown; a missing or unparsable header leaves it at -1, and
            // progress is then never reported.
            long contentLen = -1;
            String lengthHeader = conn.getHeaderField("Content-Length");
            if (lengthHeader != null) {
                try {
                    contentLen = Long.parseLong(lengthHeader.trim());
                } catch (NumberFormatException ignored) {
                }
            }

            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            byte[] buffer = new byte[65536];
            long total = 0;
            int lastPct = 0;
            InputStream in = conn.getInputStream();
            // Truncates any existing file. A failed attempt can leave a partial file here, which
            // the next attempt overwrites.
            FileOutputStream out = new FileOutputStream(dest);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (contentLen > 0) {
                        // Maps the byte count to 1-100: the first chunk reports at least 1, and
                        // total == contentLen gives 100. E.g. 50 of 200 bytes: 50*99/200 = 24, +1
                        // = 25. Only changes are reported.
                        int pct = (int) (total * 99 / contentLen) + 1;
                        if (pct != lastPct) {
                            nativeProgress(pct);
                            lastPct = pct;
                        }
                    }
                }
            } finally {
                try { out.close(); } catch (IOException ignored) {}
                try { in.close(); } catch (IOException ignored) {}
            }

            return 1;
        } catch (IOException e) {
            // Network hiccups (timeouts, resets, DNS) read as IOException —
            // let the retry loop take another crack at it.
            Log.e(TAG, "ROM download: transfer failed: " + e.getMessage());
            // Every IOException counts as transient, including errors opening or writing the
            // destination file.
            return 0;
        } finally {
            // conn is null after a redirect's own disconnect, so this closes only the connection
            // that is still open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Reports download progress (1-100) to the native core. */
    private static native void nativeProgress(int pct);
}
