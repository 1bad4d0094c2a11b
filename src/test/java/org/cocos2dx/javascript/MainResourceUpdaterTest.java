/*
 * Robolectric tests that drive MainResourceUpdater end to end against a temporary copy of
 * stubs/site served by UpdateServer, with the mainResources.base system property pointing at that
 * server. Before each test the updater's static singleton is cleared, android/latest.json is
 * restored, AppActivity is launched and storage stats are registered. The tests call bootstrap,
 * then beginUpdate with getUpdateState polled until ready, done or error, then activate. A second
 * bootstrap enters a trial, which either confirmBoot ends or a further unconfirmed bootstrap rolls
 * back.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainResourceUpdaterTest {
    /**
     * This tree is only read. Tests that change served files write to the temporary copy in site,
     * so SOURCE stays the reference for expected contents.
     */
    private static final Path SOURCE = Path.of("stubs/site");
    private static Path site;
    private AppActivity activity;

    @BeforeClass
    public static void serve() throws Exception {
        site = Files.createTempDirectory("site");
        try (Stream<Path> paths = Files.walk(SOURCE)) {
            // Files.walk lists each directory before its contents, so createDirectories runs
            // before any file is copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = site.resolve(SOURCE.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target); else Files.copy(path, target);
            }
        }
        // Port 0 lets the OS choose a free port, which is then read back from the server's bound
        // address.
        System.setProperty("mainResources.base", "http://127.0.0.1:" + UpdateServer.start(0, site).getAddress().getPort() + "/");
    }

    @Before
    public void launch() throws Exception {
        Field singleton = MainResourceUpdater.class.getDeclaredField("singleton"); // a new process
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The site copy is shared by the whole class, so a latest.json rewritten by an earlier
        // test is put back here.
        Files.copy(SOURCE.resolve("android/latest.json"), site.resolve("android/latest.json"), StandardCopyOption.REPLACE_EXISTING);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Registers 1<<20 blocks as total, free and available for the files dir;
        // tooLittleStorageStopsUpdate lowers this to 1000.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    private static JSONObject update() throws Exception {
        MainResourceUpdater.beginUpdate();
        // Polls up to 300 times at 50 ms intervals, about 15 seconds, for a terminal phase;
        // otherwise the test fails.
        for (int i = 0; i < 300; i++) {
            JSONObject state = new JSONObject(MainResourceUpdater.getUpdateState());
            if (state.optString("phase").matches("ready|done|error")) return state;
            Thread.sleep(50);
        }
        throw new AssertionError("update did not finish");
    }

    private static JSONObject boot() throws Exception {
        return new JSONObject(MainResourceUpdater.bootstrap());
    }

    private static void stage() throws Exception {
        assertEquals("ready", update().getString("phase"));
        assertTrue(MainResourceUpdater.activate());
    }

    private File release(String path) throws Exception {
        String sha = new JSONObject(Files.readString(SOURCE.resolve("android/latest.json"))).getString("manifestSha256");
        // A downloaded release folder under main-updates is named r plus the revision of 1.0.1
        // (1000001), a dash and the manifest hash from the source latest.json.
        return new File(activity.getFilesDir(), "main-updates/r1000001-" + sha + "/" + path);
    }

    @Test
    public void bootsOnBundledResources() throws Exception {
        JSONObject boot = boot();
        assertEquals("", boot.getString("path"));
        assertEquals("1.0.0", boot.getString("version"));
        assertEquals("1.0.0", MainResourceUpdater.getResourceVersion());
        assertFalse(MainResourceUpdater.hasTrial());
    }

    @Test
    public void updateActivatesAndBootsIntoTrial() throws Exception {
        boot();
        stage();
        JSONObject boot = boot();
        assertEquals("1.0.1", boot.getString("version"));
        assertEquals(Files.readString(SOURCE.resolve("android/releases/1.0.1/assets/main/index.jsc")),
                Files.readString(Path.of(boot.getString("path"), "assets/main/index.jsc")));
        assertTrue(MainResourceUpdater.hasTrial());
    }

    @Test
    public void unconfirmedTrialRollsBackAndIsBlocked() throws Exception {
        boot();
        stage();
        // The first bootstrap after activate starts the trial. This second one, with no
        // confirmBoot before it, is expected to roll back to 1.0.0.
        boot();
        JSONObject next = boot();
        assertEquals("1.0.0", next.getString("version"));
        assertTrue(next.getBoolean("rollback"));
        assertFalse(MainResourceUpdater.hasTrial());
        // After the rollback, the same release is expected to be skipped, so a fresh update ends
        // in done rather than ready.
        assertEquals("done", update().getString("phase"));
    }

    @Test
    public void confirmBootEndsTrial() throws Exception {
        boot();
        stage();
        boot();
        MainResourceUpdater.confirmBoot();
        assertFalse(MainResourceUpdater.hasTrial());
        JSONObject next = boot();
        assertEquals("1.0.1", next.getString("version"));
        assertFalse(next.getBoolean("rollback"));
    }

    @Test
    public void resetResourcesBootsBundled() throws Exception {
        boot();
        stage();
        boot();
        MainResourceUpdater.confirmBoot();
        MainResourceUpdater.resetResources();
        JSONObject next = boot();
        assertEquals("1.0.0", next.getString("version"));
        assertEquals("", next.getString("path"));
    }

    @Test
    public void statusFileCountsDownloadedAndReusedBytes() throws Exception {
        boot();
        // bytes is the update's total size. The status file is expected to split it into
        // networkBytes, which equals the size of index.jsc alone, and reusedBytes for the rest.
        long bytes = update().getLong("bytes");
        JSONObject status = new JSONObject(Files.readString(new File(activity.getExternalFilesDir(null), "main-resources-status.json").toPath()));
        assertEquals("ready", status.getString("event"));
        assertEquals("1.0.1", status.getString("downloadedVersion"));
        long changed = Files.size(SOURCE.resolve("android/releases/1.0.1/assets/main/index.jsc"));
        assertEquals(changed, status.getLong("networkBytes"));
        assertEquals(bytes - changed, status.getLong("reusedBytes"));
    }

    @Test
    public void manifestNotMatchingLatestIsRefused() throws Exception {
        // This latest.json names a manifest hash other than the served manifest's, so the update
        // must end in error and leave nothing to activate.
        Files.writeString(site.resolve("android/latest.json"), "{\"version\":\"1.0.1\",\"manifestSha256\":\"" + "0".repeat(64) + "\"}");
        boot();
        assertEquals("error", update().getString("phase"));
        assertFalse(MainResourceUpdater.activate());
    }

    @Test
    public void versionNotNewerIsDone() throws Exception {
        // Version 1.0.0 equals the bundled version, so the update should end in done without
        // staging anything.
        Files.writeString(site.resolve("android/latest.json"), "{\"version\":\"1.0.0\",\"manifestSha256\":\"" + "0".repeat(64) + "\"}");
        boot();
        assertEquals("done", update().getString("phase"));
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        File partial = release("assets/main/index.jsc.part");
        partial.getParentFile().mkdirs();
        byte[] whole = Files.readAllBytes(SOURCE.resolve("android/releases/1.0.1/assets/main/index.jsc"));
        // Leaves the first 20 bytes of index.jsc as a .part file in the release folder, so the
        // updater should fetch only the rest and the server log should show a 206.
        Files.write(partial.toPath(), Arrays.copyOf(whole, 20));
        // served is static and keeps entries from earlier tests, so it is cleared before the
        // check.
        UpdateServer.served.clear();
        boot();
        assertEquals("ready", update().getString("phase"));
        assertTrue(UpdateServer.served.contains("206 /android/releases/1.0.1/assets/main/index.jsc"));
        assertTrue(MainResourceUpdater.activate());
    }

    @Test
    public void damagedCachedFileFallsBackToBundled() throws Exception {
        boot();
        stage();
        // Overwrites config.json in the staged release, so the next bootstrap should boot the
        // bundled 1.0.0 with rollback set.
        Files.writeString(release("assets/main/config.json").toPath(), "{}");
        JSONObject next = boot();
        assertEquals("1.0.0", next.getString("version"));
        assertTrue(next.getBoolean("rollback"));
    }

    @Test
    public void tooLittleStorageStopsUpdate() throws Exception {
        // With only 1000 blocks the update is expected to fail before downloading, with the
        // updater's own user-facing message.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
        boot();
        JSONObject state = update();
        assertEquals("error", state.getString("phase"));
        assertEquals("存储空间不足，请清理后重试", state.getString("message"));
    }
}
