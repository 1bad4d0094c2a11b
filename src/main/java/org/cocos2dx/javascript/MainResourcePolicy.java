/*
 * Stateless checks: whether a manifest fits by channel and inclusive native-code range, how a
 * dotted version becomes one comparable number, whether a relative key stays inside its folder,
 * and whether an HTTP answer resumes a partial download.
 */
package org.cocos2dx.javascript;

public final class MainResourcePolicy {
    private MainResourcePolicy() {}

    /**
     * Both bounds are inclusive; a null manifestChannel just fails the match, while a null channel
     * throws.
     */
    public static boolean compatible(String manifestChannel, String channel, long minNativeCode, long maxNativeCode, long nativeCode) {
        return channel.equals(manifestChannel) && minNativeCode <= nativeCode && nativeCode <= maxNativeCode;
    }

    // "major.minor.patch", each part 0..999, as one number that orders releases; -1 when invalid
    public static long revision(String version) {
        if (!version.matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}")) return -1;
        long revision = 0;
        // Example: "1.10.0" gives (1*1000+10)*1000+0 = 1010000, which is above 1009009 for
        // "1.9.9".
        for (String part : version.split("\\.")) revision = revision * 1000 + Long.parseLong(part);
        return revision;
    }

    public static boolean safePath(String key) {
        if (key.isEmpty() || key.startsWith("/") || key.contains("\\")) return false;
        // Limit -1 keeps trailing empty parts, so "x/" is refused as well as "a//b".
        for (String part : key.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    public static boolean useRange(long offset, int code, String contentRange) {
        return offset > 0 && code == 206 && contentRange != null && contentRange.startsWith("bytes " + offset + "-");
    }
}
