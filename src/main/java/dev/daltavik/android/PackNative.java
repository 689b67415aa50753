package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The bridge to the bundled Python packer in libnxpack.so: the interpreter and the repo's tools are
 * unpacked from the assets on first use, and jobs run through {@link #packRun}. Everything here is
 * synchronous and must run off the UI thread; {@link #packInterrupt} is safe from any thread.
 */
final class PackNative {

    /** The context the assets are read from and files.dir is in; set once by {@link #context}. */
    private static Context app;

    /**
     * Volatile because packInterrupt reads it from any thread without the class lock. It is set
     * only after loadLibrary succeeds, so interrupt0 is never called before the native library is
     * in.
     */
    private static volatile boolean loaded;

    /** The unpacked python + repo, or null until the packer has started. */
    private static File root;

    private PackNative() {}

    /** Hands the app context to the bridge; the first one set stays. */
    static synchronized void context(Context context) {
        if (app == null) app = context.getApplicationContext();
    }

    /**
     * Runs one script of the unpacked repo as a job, with the engine's environment and the given log.
     * Off the UI thread.
     *
     * @return the job's exit code, or 1 when the packer did not start
     */
    static int packRun(String script, String[] argv, String logFile) {
        File repo;
        try {
            // start is synchronized, so jobs that arrive together wait for a single unpack. After
            // the first success it only returns the cached root.
            repo = start();
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            // The interpreter did not come up: the reason goes to the job's log, not an exception
            Log.e(TAG, "the packer did not start", e);
            log(logFile, "[RED] the packer did not start: " + e + "\n");
            return 1;
        }
        String[] envp;
        // ENV is copied while its monitor is held, so the job gets one consistent snapshot of
        // "key=value" strings.
        synchronized (PackEngine.ENV) {
            envp = PackEngine.ENV.entrySet().stream()
                    .map(kv -> kv.getKey() + "=" + kv.getValue())
                    .toArray(String[]::new);
        }
        // script is taken relative to the unpacked repo, e.g. "tools/x" runs in
        // <home>/repo/tools/x.
        return run0(new File(new File(repo, "repo"), script).getPath(), argv, envp, logFile);
    }

    /** The unpacked repo tree itself. */
    static File repo() throws IOException {
        return new File(start(), "repo");
    }

    /** Asks the running tool to stop; safe from any thread. */
    static void packInterrupt() {
        if (!loaded) return;
        // interrupt0 runs on its own daemon thread, so the caller never waits on native code and
        // the thread never keeps the process alive.
        Thread t = new Thread(() -> Log.i(TAG, "interrupt: " + (interrupt0() > 0 ? "sent" : "no tool running")),
                "nxpack-interrupt");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Brings the interpreter up: unpacks assets/pack into files.dir/pack/&lt;version&gt; when that
     * version is not there yet, deletes every other version, loads libnxpack.so and starts Python.
     */
    private static synchronized File start() throws IOException {
        // root is set only after init0 returns 0, so a failed start is tried again on the next
        // call and reuses the version already unpacked.
        if (root != null) return root;
        if (app == null)
            throw new IllegalStateException("PackNative.context not set");
        String version;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                app.getAssets().open("pack/version.txt"), StandardCharsets.UTF_8))) {
            // An empty version.txt makes readLine return null, and the NullPointerException
            // reaches packRun as a RuntimeException.
            version = r.readLine().trim();
        }
        // Exactly 16 lowercase hex digits, which also keeps the name free of separators and "..".
        if (!version.matches("[0-9a-f]{16}"))
            throw new IOException("assets/pack/version.txt: " + version);

        File versions = new File(app.getFilesDir(), "pack");
        File homeDir = new File(versions, version);
        if (!homeDir.isDirectory()) {
            long t0 = System.nanoTime();
            // A fresh unpack beside the final name, so a torn unzip never leaves a half version
            File staging = new File(versions, version + ".tmp");
            // Clears what an interrupted unpack left, so old files never mix into the new version.
            Job.deleteTree(staging);
            unzip("pack/python.zip", new File(staging, "python"));
            unzip("pack/tools.zip", new File(staging, "repo"));
            // homeDir appears only once both zips are complete. A failed rename leaves staging
            // behind for the next attempt to delete.
            if (!staging.renameTo(homeDir))
                throw new IOException("cannot rename " + staging + " to " + homeDir);
            Log.i(TAG, "unpacked the packer " + version + " in " + (System.nanoTime() - t0) / 1_000_000
                    + " ms");
        }
        // Other versions are gone
        File[] old = versions.listFiles();
        if (old != null)
            for (File f : old)
                if (!f.getName().equals(version)) Job.deleteTree(f);

        if (!loaded) {
            // Loaded once per process: a retry after a failed init0 goes straight to init0.
            System.loadLibrary("nxpack");
            loaded = true;
        }
        int rc = init0(new File(homeDir, "python").getPath());
        if (rc != 0)
            throw new IOException("Python did not start (home " + new File(homeDir, "python")
                    + ", dm_pack_init " + rc + "; logcat has its reason)");
        root = homeDir;
        return homeDir;
    }

    /**
     * Extracts an assets zip into dir. A zip entry reaching outside its folder is an IOException.
     */
    private static void unzip(String asset, File dir) throws IOException {
        // The trailing separator keeps a sibling from passing the prefix test: "/a/python/"
        // rejects "/a/python2/x".
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = app.getAssets().open(asset);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                File file = new File(dir, e.getName());
                if (!file.getCanonicalPath().startsWith(root))
                    throw new IOException(asset + ": entry outside its folder: " + e.getName());
                if (e.isDirectory()) {
                    file.mkdirs();
                } else {
                    // The parent is made here for entries whose folder entry is missing or comes
                    // later in the zip.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // read returns -1 at the end of the current entry, so each file gets only
                        // its own bytes.
                        for (int n; (n = zip.read(buf)) > 0;) out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** Appends text to a log file; a log that fails to write is no reason to fail the job. */
    private static void log(String logFile, String text) {
        try {
            // CREATE and APPEND put the message after whatever the job already wrote to the log.
            Files.write(new File(logFile).toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.w(TAG, "log " + logFile + ": " + e);
        }
    }

    static native int init0(String pythonHome);

    static native int run0(String gameDir, String[] argv, String[] env, String logFile);

    static native int interrupt0();

    private static final String TAG = "nxpack";
}
