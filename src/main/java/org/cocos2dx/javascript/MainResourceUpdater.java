/*
 * Downloads, verifies and switches between versions of the game's script and asset bundle, and
 * falls back to the copy packed in the APK. bootstrap picks the folder to start from, using trial,
 * pending, previous, active and blocked ids kept in SharedPreferences. beginUpdate runs update on
 * a single worker thread, which reuses unchanged files, downloads the rest with resume and checks
 * every hash. The expected order is bootstrap, beginUpdate while polling getUpdateState, then
 * activate, a restart that calls bootstrap, and finally confirmBoot. A started trial that is never
 * confirmed is rolled back on the next boot.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainResourceUpdater {
    /**
     * Can be overridden with the system property mainResources.base; connection only accepts URLs
     * that start with BASE + channel + "/".
     */
    private static final String BASE = System.getProperty("mainResources.base", "http://203.0.113.10:18080/hot-update/main-v2/");

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Holds one folder per downloaded release, named "r<revision>-<manifest sha256>", the same
     * pattern folder() enforces.
     */
    private final File root;
    /**
     * The manifest bundled in the APK; it is used when no cached folder is active, and its
     * revision is the lowest a cached folder may have.
     */
    private final JSONObject baseline;
    private final String channel;
    private final long nativeCode;
    /**
     * Manifest of the resources in use for this launch; update copies unchanged files from it, and
     * state reports take their version from it.
     */
    private JSONObject current;

    /**
     * Volatile because the worker clears it in a finally block outside the object lock, while
     * getUpdateState and boot read it.
     */
    private volatile boolean running;
    /**
     * Replaced as a whole string by publish so getUpdateState can read it without locking; it
     * stays "{}" until the first publish.
     */
    private volatile String snapshot = "{}";
    private long downloaded;
    private long total;
    /**
     * Id of the cached folder in use, or empty when resources come from the APK assets.
     */
    private String active = "";
    /**
     * ready holds the id and candidate the manifest of a fully verified download; both are set
     * together under the lock at the end of update.
     */
    private String ready = "";
    private JSONObject candidate;

    private static MainResourceUpdater singleton;
    /**
     * A single thread means at most one update runs at a time, and queued tasks run in order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Throws if the folder cannot be created, the baseline asset is missing or it fails validate;
     * singleton then stays null, so each static entry point retries construction on its next call.
     */
    private MainResourceUpdater(Context context) throws Exception {
        this.context = context.getApplicationContext();
        root = new File(this.context.getFilesDir(), "main-updates");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建资源目录");
        prefs = this.context.getSharedPreferences("main-resources-v2", Context.MODE_PRIVATE);
        // 8 << 20 is an 8 MiB cap on the manifest text.
        baseline = new JSONObject(read(this.context.getAssets().open("assets/main-update-baseline.json"), 8 << 20));
        channel = baseline.getString("channel");
        nativeCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        validate(baseline);
        current = baseline;
    }

    /**
     * AppActivity.app must already be set before the first call from any entry point.
     */
    private static synchronized MainResourceUpdater instance() throws Exception {
        if (singleton == null) singleton = new MainResourceUpdater(AppActivity.app);
        return singleton;
    }

    /**
     * Returns JSON with path, version and rollback; "{}" on any failure means the bundled
     * resources are used.
     */
    public static String bootstrap() {
        try {
            return instance().boot().toString();
        } catch (Exception e) {
            Log.e("MainResources", "Bootstrap used bundled resources", e);
            return "{}";
        }
    }

    public static void beginUpdate() {
        try {
            instance().begin();
        } catch (Exception e) {
            Log.e("MainResources", "Cannot start resource update", e);
        }
    }

    public static String getUpdateState() {
        try {
            return instance().snapshot;
        } catch (Exception e) {
            return "{\"phase\":\"error\",\"message\":\"资源更新暂不可用\"}";
        }
    }

    /**
     * Returns true only when a ready download passes verification again and is saved as pending;
     * it takes effect at the next bootstrap.
     */
    public static boolean activate() {
        try {
            return instance().stageActivation();
        } catch (Exception e) {
            Log.e("MainResources", "Activation refused", e);
            return false;
        }
    }

    /**
     * Clears trial only when the running folder is the one on trial; if this is never called, the
     * next boot treats the trial as failed.
     */
    public static void confirmBoot() {
        try {
            MainResourceUpdater updater = instance();
            synchronized (updater) {
                if (updater.active.equals(updater.prefs.getString("trial", ""))) {
                    updater.commit(updater.prefs.edit().remove("trial"));
                    Log.i("MainResources", "Resource boot confirmed: " + updater.current.getString("version"));
                    updater.diagnostic("confirmed", 0, 0);
                }
            }
        } catch (Exception e) {
            Log.e("MainResources", "Boot confirmation failed", e);
        }
    }

    public static boolean hasTrial() {
        try { return !instance().prefs.getString("trial", "").isEmpty(); } catch (Exception e) { return false; }
    }

    public static String getResourceVersion() {
        try { return instance().current.getString("version"); } catch (Exception e) { return ""; }
    }

    /**
     * Keeps blocked, channel and nativeCode, and leaves folders on disk and in-memory state alone
     * until the next bootstrap.
     */
    public static void resetResources() {
        try {
            MainResourceUpdater updater = instance();
            updater.commit(updater.prefs.edit().remove("active").remove("previous").remove("pending").remove("trial"));
        } catch (Exception e) { Log.e("MainResources", "Reset failed", e); }
    }

    /**
     * Uses the synchronous commit so state is written before the next step, and turns a failed
     * write into an exception.
     */
    private void commit(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) throw new IOException("无法保存资源状态");
    }

    /**
     * The pattern rejects empty ids and any id that could name a path outside root, including
     * values read from preferences.
     */
    private File folder(String id) throws IOException {
        if (!id.matches("r[0-9]+-[a-f0-9]{64}")) throw new IOException("资源目录无效");
        return new File(root, id);
    }

    /**
     * Revision 42 with manifest hash h gives "r42-h".
     */
    private String id(JSONObject manifest) throws Exception {
        return "r" + manifest.getLong("revision") + "-" + manifest.getString("manifestSha256");
    }

    /**
     * Rejects manifests whose format is not 1, that do not fit this channel and native code range,
     * or whose version does not map to its revision; the baseline goes through the same checks.
     */
    private void validate(JSONObject manifest) throws Exception {
        if (manifest.getInt("format") != 1 ||
                !MainResourcePolicy.compatible(manifest.getString("channel"), channel,
                        manifest.getLong("minNativeCode"), manifest.getLong("maxNativeCode"), nativeCode)) {
            throw new IOException("当前安装版本不支持此资源包");
        }
        if (MainResourcePolicy.revision(manifest.getString("version")) != manifest.getLong("revision")) {
            throw new IOException("资源版本无效");
        }
        JSONObject assets = manifest.getJSONObject("assets");
        // A manifest must list between 1 and 30000 files.
        if (assets.length() == 0 || assets.length() > 30000) throw new IOException("资源清单无效");
        String[] required = {"assets/main/index.jsc", "assets/main/config.json", "assets/resources/config.json", "src/settings.jsc"};
        // Each of these four startup files must be listed.
        for (String key : required) if (!assets.has(key)) throw new IOException("资源清单缺少启动文件");
        long size = 0;
        Iterator<String> keys = assets.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = assets.getJSONObject(key);
            long bytes = item.getLong("size");
            // Each entry needs a path accepted by safePath, a size from 0 to 128 MiB and a 64-char
            // lowercase hex sha256.
            if (!MainResourcePolicy.safePath(key) || bytes < 0 || bytes > 128 * 1024 * 1024 ||
                    !item.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("资源文件信息无效");
            size += bytes;
        }
        // Limits the whole bundle to 512 MiB; for example, five files of 128 MiB (640 MiB) are
        // refused.
        if (size > 512L * 1024 * 1024) throw new IOException("资源包过大");
    }

    private JSONObject load(String id) throws Exception {
        File directory = folder(id);
        String text = read(new FileInputStream(new File(directory, "manifest.json")), 8 << 20);
        // The hash of the stored manifest text must equal the part of the id after the first '-'.
        if (!sha(text.getBytes("UTF-8")).equals(id.substring(id.indexOf('-') + 1))) throw new IOException("资源清单损坏");
        JSONObject manifest = new JSONObject(text);
        validate(manifest);
        // The hash is added to the JSON because id() needs it; recomputing the id then confirms
        // the revision prefix also matches.
        manifest.put("manifestSha256", sha(text.getBytes("UTF-8")));
        if (!id(manifest).equals(id)) throw new IOException("资源目录不匹配");
        return manifest;
    }

    /**
     * Checks only the files the manifest lists; other files in the folder are not examined.
     */
    private void verify(JSONObject manifest, File directory) throws Exception {
        JSONObject assets = manifest.getJSONObject("assets");
        Iterator<String> keys = assets.keys();
        while (keys.hasNext()) {
            String path = keys.next();
            JSONObject item = assets.getJSONObject(path);
            check(new File(directory, path), item);
        }
    }

    /**
     * A file must exist, match the listed length exactly, and have a checksum string equal to the
     * listed sha256.
     */
    private void check(File file, JSONObject item) throws Exception {
        if (!file.isFile() || file.length() != item.getLong("size") ||
                !ApkUpdatePolicy.checksum(file, "SHA-256").equals(item.getString("sha256"))) {
            throw new IOException("资源文件校验失败");
        }
    }

    /**
     * While an update is running, it reports the current state without touching preferences, so
     * the download in progress keeps its folder.
     */
    private synchronized JSONObject boot() throws Exception {
        if (running) return new JSONObject()
                .put("path", active.isEmpty() ? "" : folder(active).getPath() + "/")
                .put("version", current.getString("version")).put("rollback", false);
        // A restart discards any finished download that was not staged, so begin must download or
        // verify it again.
        ready = "";
        candidate = null;
        // After a change of channel or native version code, all saved state is cleared, including
        // blocked and previous ids.
        if (!channel.equals(prefs.getString("channel", "")) || nativeCode != prefs.getLong("nativeCode", 0)) {
            commit(prefs.edit().clear().putString("channel", channel).putLong("nativeCode", nativeCode));
        }
        String activeId = prefs.getString("active", "");
        String pending = prefs.getString("pending", "");
        String trial = prefs.getString("trial", "");
        boolean rollback = false;
        // A trial boot that was never confirmed falls back to the previous resources
        if (!trial.isEmpty()) {
            // A trial id still present means confirmBoot never ran after it was promoted; it is
            // blocked so update will not offer it again, and any pending id is dropped.
            activeId = prefs.getString("previous", "");
            commit(prefs.edit().putString("blocked", trial).putString("active", activeId).remove("trial").remove("pending"));
            rollback = true;
            pending = "";
        }
        if (!pending.isEmpty()) {
            try {
                // The pending folder must load and verify fully; it then becomes active and trial,
                // and the old active id becomes previous.
                JSONObject manifest = load(pending);
                verify(manifest, folder(pending));
                commit(prefs.edit().putString("previous", activeId).putString("active", pending).putString("trial", pending).remove("pending"));
                activeId = pending;
            } catch (Exception e) {
                // A pending folder that fails is blocked; the active id stays as it was.
                commit(prefs.edit().putString("blocked", pending).remove("pending"));
                rollback = true;
            }
        }
        // Reset first so that any failure below leaves the bundled baseline in use.
        current = baseline;
        active = "";
        if (!activeId.isEmpty()) {
            try {
                JSONObject manifest = load(activeId);
                verify(manifest, folder(activeId));
                // For example, a cached r5 folder is rejected when the APK baseline is r7.
                if (manifest.getLong("revision") < baseline.getLong("revision")) throw new IOException("资源早于安装包");
                current = manifest;
                active = activeId;
            } catch (Exception e) {
                // Falls back to previous only if it differs, loads, verifies and is not older than
                // the baseline; otherwise active stays empty.
                String previous = prefs.getString("previous", "");
                if (!previous.isEmpty() && !previous.equals(activeId)) {
                    try {
                        JSONObject manifest = load(previous);
                        verify(manifest, folder(previous));
                        if (manifest.getLong("revision") >= baseline.getLong("revision")) {
                            current = manifest;
                            active = previous;
                        }
                    } catch (Exception ignored) {}
                }
                // Saves the new active id, which may be empty, and blocks the id that failed.
                commit(prefs.edit().putString("blocked", activeId).putString("active", active).remove("trial").remove("pending"));
                rollback = true;
            }
        }
        JSONObject result = new JSONObject();
        // The path ends with a slash, or is empty when the APK assets are used.
        result.put("path", active.isEmpty() ? "" : folder(active).getPath() + "/");
        result.put("version", current.getString("version"));
        result.put("rollback", rollback);
        Log.i("MainResources", "Boot resources " + current.getString("version") + ", cached=" + !active.isEmpty() + ", rollback=" + rollback);
        diagnostic(rollback ? "rollback" : "boot", 0, 0);
        return result;
    }

    /**
     * If a verified download is already waiting, it republishes "ready" instead of downloading
     * again.
     */
    private synchronized void begin() {
        if (running) return;
        if (!ready.isEmpty()) { publish("ready", "资源已准备就绪", 100); return; }
        running = true;
        // Counters are reset before the task is queued, so publish never shows totals from an
        // earlier run.
        downloaded = 0;
        total = 0;
        publish("checking", "正在检查游戏资源", 0);
        WORK.execute(() -> {
            try {
                update();
            } catch (Exception e) {
                Log.w("MainResources", "Resource update deferred", e);
                publish("error", "资源更新暂未完成，请检查网络后重试", 0);
            } finally {
                // Runs on every exit, including the early returns in update for "done" and low
                // storage.
                running = false;
            }
        });
    }

    private void update() throws Exception {
        String latestUrl = BASE + channel + "/latest.json";
        JSONObject latest = new JSONObject(fetch(latestUrl, 64 * 1024));
        String offeredVersion = latest.getString("version");
        String offeredSha = latest.getString("manifestSha256");
        // A negative revision from the policy marks an unusable version string.
        if (MainResourcePolicy.revision(offeredVersion) < 0 || !offeredSha.matches("[a-f0-9]{64}")) {
            throw new IOException("版本信息无效");
        }
        String offeredId = "r" + MainResourcePolicy.revision(offeredVersion) + "-" + offeredSha;
        // For example, with current at revision 42, an offered 42 reports done; an id that was
        // blocked after a failed trial is also skipped.
        if (MainResourcePolicy.revision(offeredVersion) <= current.getLong("revision") || offeredId.equals(prefs.getString("blocked", ""))) {
            publish("done", "游戏资源已就绪", 100);
            return;
        }
        String manifestUrl = BASE + channel + "/releases/" + offeredVersion + "/manifest.json";
        String manifestText = fetch(manifestUrl, 8 << 20);
        // The downloaded manifest must hash to the sha256 given in latest.json.
        if (!sha(manifestText.getBytes("UTF-8")).equals(offeredSha)) throw new IOException("资源清单校验失败");
        JSONObject manifest = new JSONObject(manifestText);
        validate(manifest);
        if (!manifest.getString("version").equals(offeredVersion)) throw new IOException("资源版本不一致");
        // Stored the same way load stores it, so the candidate carries its own id hash.
        manifest.put("manifestSha256", offeredSha);
        File directory = folder(offeredId);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建资源目录");
        // Deletes release folders other than the active, previous and target ones; names that do
        // not match the pattern are left alone.
        File[] children = root.listFiles();
        if (children != null) for (File child : children) {
            String name = child.getName();
            if (name.matches("r[0-9]+-[a-f0-9]{64}") && !name.equals(active) &&
                    !name.equals(prefs.getString("previous", "")) && !name.equals(offeredId)) removeTree(child);
        }
        JSONObject newAssets = manifest.getJSONObject("assets");
        JSONObject oldAssets = current.getJSONObject("assets");
        Iterator<String> keys = newAssets.keys();
        long network = 0;
        while (keys.hasNext()) {
            String path = keys.next();
            JSONObject item = newAssets.getJSONObject(path);
            // First pass: total is the sum of all sizes, and network estimates the bytes of files
            // not yet on disk.
            total += item.getLong("size");
            if (!new File(directory, path).exists()) {
                network += item.getLong("size");
            }
        }
        // Requires the estimate plus 16 MiB free; a 100 MiB estimate needs 116 MiB available.
        if (new StatFs(root.getPath()).getAvailableBytes() < network + 16L * 1024 * 1024) {
            publish("error", "存储空间不足，请清理后重试", 0);
            return;
        }
        // Second pass, per file: keep it if it already checks out (for example after an
        // interrupted run), copy it if its hash is unchanged from current, and otherwise download
        // it.
        network = 0;
        long reused = 0;
        keys = newAssets.keys();
        while (keys.hasNext()) {
            String path = keys.next();
            JSONObject item = newAssets.getJSONObject(path);
            File destination = new File(directory, path);
            boolean placed = false;
            try { check(destination, item); placed = true; } catch (Exception ignored) {}
            if (!placed && oldAssets.has(path) && oldAssets.getJSONObject(path).getString("sha256")
                    .equals(item.getString("sha256"))) {
                // Unchanged file: copy it from the bundled or currently active resources
                try {
                    File parent = destination.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建资源目录");
                    // Copies from the APK assets when current is the baseline, and from the active
                    // folder otherwise.
                    try (InputStream source = active.isEmpty() ? context.getAssets().open(path)
                            : new FileInputStream(new File(folder(active), path));
                         FileOutputStream target = new FileOutputStream(destination)) {
                        copy(source, target, item.getLong("size"));
                    }
                    check(destination, item);
                    placed = true;
                    reused += item.getLong("size");
                } catch (Exception ignored) {
                    // A failed copy removes the bad file so that download starts clean.
                    if (destination.exists()) destination.delete();
                }
            }
            if (!placed) {
                download(BASE + channel + "/releases/" + offeredVersion + "/" + path, destination, item);
                network += item.getLong("size");
            }
            downloaded += item.getLong("size");
            // Progress counts every file however it was placed and is capped at 99; for example,
            // 30 of 200 MiB shows 15.
            publish("resource", "正在准备游戏资源", Math.min(99, downloaded * 100 / Math.max(1, total)));
        }
        publish("verifying", "正在校验游戏资源", 99);
        // manifest.json is written only after every file verifies, and load needs it, so a
        // half-finished folder can never be loaded.
        verify(manifest, directory);
        write(new File(directory, "manifest.json"), manifestText);
        // Set under the lock because boot and stageActivation read these two fields under the same
        // lock.
        synchronized (this) { candidate = manifest; ready = offeredId; }
        Log.i("MainResources", "Ready " + offeredVersion + ": network=" + network + ", reused=" + reused + ", total=" + total);
        diagnostic("ready", network, reused);
        publish("ready", "资源更新完成，即将进入游戏", 100);
    }

    /**
     * Refuses while an update runs or nothing is ready, and verifies the files again because they
     * may have changed on disk since the download.
     */
    private synchronized boolean stageActivation() throws Exception {
        if (running || ready.isEmpty() || candidate == null) return false;
        verify(candidate, folder(ready));
        commit(prefs.edit().putString("pending", ready));
        Log.i("MainResources", "Staged resource activation " + candidate.getString("version"));
        return true;
    }

    /**
     * Builds a new state object each time; if building fails, the previous snapshot stays.
     */
    private void publish(String phase, String message, long percent) {
        try {
            JSONObject state = new JSONObject();
            state.put("phase", phase);
            state.put("message", message);
            state.put("percent", percent);
            state.put("resourceVersion", current.getString("version"));
            state.put("downloaded", downloaded);
            state.put("bytes", total);
            snapshot = state.toString();
        } catch (Exception ignored) {}
    }

    private HttpURLConnection connection(String address) throws Exception {
        // Rejects any address outside the channel's base URL and any address containing "..".
        if (!address.startsWith(BASE + channel + "/") || address.contains("..")) throw new IOException("更新地址无效");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are off, so the body must come from the checked address; identity encoding
        // keeps byte counts equal to the sizes in the manifest.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        return connection;
    }

    private String fetch(String address, int limit) throws Exception {
        HttpURLConnection connection = connection(address);
        try {
            // Only HTTP 200 is accepted, and the body is capped at limit bytes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("资源检查暂不可用");
            return read(connection.getInputStream(), limit);
        } finally { connection.disconnect(); }
    }

    /**
     * Makes up to three attempts, waiting 1.5 s and then 3 s before the retries, and resumes from
     * a ".part" file beside the destination.
     */
    private void download(String address, File destination, JSONObject item) throws Exception {
        File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建资源目录");
        File partial = new File(destination.getPath() + ".part");
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                publish("waiting", "网络波动，正在继续下载", downloaded * 100 / Math.max(1, total));
                Thread.sleep(1500L * attempt);
            }
            long offset = partial.isFile() ? partial.length() : 0;
            // A part file at least as long as the expected size is checked as it is; if valid it
            // is renamed into place, otherwise it is deleted and restarted from zero.
            if (offset >= item.getLong("size")) {
                try {
                    check(partial, item);
                    if (destination.exists()) destination.delete();
                    if (!partial.renameTo(destination)) throw new IOException("无法保存资源");
                    return;
                } catch (Exception e) { partial.delete(); offset = 0; }
            }
            HttpURLConnection connection = connection(address);
            // For example, 1048576 bytes already saved sends "bytes=1048576-".
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            try {
                int code = connection.getResponseCode();
                // When the policy does not accept the response as a continuation, offset drops to
                // 0 and the part file is opened without append, which truncates it.
                boolean range = MainResourcePolicy.useRange(offset, code,
                        connection.getHeaderField("Content-Range"));
                if (code != HttpURLConnection.HTTP_OK && !range) {
                    throw new IOException("资源下载暂不可用");
                }
                if (!range) offset = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial, range)) {
                    byte[] bytes = new byte[65536];
                    long read = offset, lastProgress = 0;
                    int count;
                    while ((count = input.read(bytes)) != -1) {
                        read += count;
                        // Stops as soon as the bytes received exceed the size in the manifest.
                        if (read > item.getLong("size")) throw new IOException("资源文件过大");
                        output.write(bytes, 0, count);
                        long now = System.currentTimeMillis();
                        // Publishes progress at most every 250 ms, counting bytes of earlier files
                        // plus this one.
                        if (now - lastProgress > 250) {
                            publish("resource", "正在下载游戏资源", Math.min(99, (downloaded + read) * 100 / Math.max(1, total)));
                            lastProgress = now;
                        }
                    }
                    // Flushes to disk before the hash check and the rename.
                    output.getFD().sync();
                }
                try {
                    // A part file that fails the check is deleted, so the next attempt starts
                    // over.
                    check(partial, item);
                } catch (Exception e) {
                    partial.delete();
                    throw e;
                }
                if (destination.exists() && !destination.delete()) throw new IOException("无法替换资源");
                if (!partial.renameTo(destination)) throw new IOException("无法保存资源");
                return;
            } catch (Exception e) {
                // The failure is kept; after the third attempt the last one is thrown.
                last = e;
            } finally { connection.disconnect(); }
        }
        throw last == null ? new IOException("下载失败") : last;
    }

    /**
     * Reads the whole stream into memory up to limit bytes, decodes it as UTF-8 and always closes
     * the input.
     */
    private static String read(InputStream input, int limit) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192]; int count;
            while ((count = input.read(bytes)) != -1) {
                if (output.size() + count > limit) throw new IOException("文件过大");
                output.write(bytes, 0, count);
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally { if (input != null) input.close(); }
    }

    /**
     * Closes the output but not the input, which the caller closes; a short copy is caught by the
     * check that follows, not here.
     */
    private static void copy(InputStream input, FileOutputStream output, long expected) throws Exception {
        try (FileOutputStream closeable = output) {
            byte[] bytes = new byte[65536];
            long total = 0;
            int count;
            while ((count = input.read(bytes)) != -1) {
                total += count;
                if (total > expected) throw new IOException("资源大小不符");
                closeable.write(bytes, 0, count);
            }
        }
    }

    /**
     * Produces 64 lowercase hex characters, two per byte; Locale.ROOT keeps the format the same in
     * every locale.
     */
    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * AtomicFile keeps the old content until finishWrite; failWrite discards a half-written file.
     */
    private static void write(File file, String text) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(text.getBytes("UTF-8"));
            atomic.finishWrite(output);
        } catch (Exception e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * Merges status into a JSON file in the app's external files folder; keys from earlier events
     * are kept, and any error is ignored.
     */
    private void diagnostic(String event, long network, long reused) {
        try {
            File directory = context.getExternalFilesDir(null);
            if (directory == null) return;
            File file = new File(directory, "main-resources-status.json");
            JSONObject state = file.isFile() ? new JSONObject(read(new FileInputStream(file), 64 * 1024)) : new JSONObject();
            state.put("event", event);
            state.put("nativeCode", nativeCode);
            state.put("channel", channel);
            state.put("version", current.getString("version"));
            state.put("cached", !active.isEmpty());
            state.put("trial", !prefs.getString("trial", "").isEmpty());
            state.put("time", System.currentTimeMillis());
            // candidate is set before update raises the "ready" event.
            if ("ready".equals(event)) {
                state.put("downloadedVersion", candidate.getString("version"));
                state.put("networkBytes", network);
                state.put("reusedBytes", reused);
            }
            write(file, state.toString());
        } catch (Exception ignored) {}
    }

    private void removeTree(File node) throws IOException {
        // The canonical path must lie strictly inside root, so nothing outside it is ever deleted.
        if (!node.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("资源清理路径无效");
        }
        File[] children = node.listFiles();
        // Deletes children first, because a folder is removed only once it is empty.
        if (children != null) for (File child : children) removeTree(child);
        // A failed delete is only logged, so cleanup never stops an update.
        if (!node.delete() && node.exists()) {
            Log.w("MainResources", "Could not remove old resource " + node.getName());
        }
    }
}
