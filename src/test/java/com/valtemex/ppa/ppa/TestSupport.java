package com.valtemex.ppa.ppa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.valtemex.ppa.ppa.service.ImageUploadService;
import com.valtemex.ppa.ppa.utility.PPAPreference;
import com.valtemex.ppa.ppa.utility.PPFileReader;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the club server's stand-in for the tests and waits on the app's main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the server stand-in once per JVM on the port of the system property ppa.server (the
     * setting NetworkUtil reads; the build reserves a free port for it) and returns its address.
     */
    public static synchronized String server() {
        String url = System.getProperty("ppa.server");
        // Robolectric may load this class once per sandbox: a JVM-wide property marks the start.
        if (System.getProperty("ppa.server.started") == null) {
            try {
                String port = url.replaceAll(".*:(\\d+)/$", "$1");
                if (System.getProperty("ppa.server.data") == null) {
                    System.setProperty("ppa.server.data", Files.createTempDirectory("clubserver").toString());
                }
                File data = new File(System.getProperty("ppa.server.data"));
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                final Process process = new ProcessBuilder(java, "stubs/server/ClubServer.java", port,
                        data.getPath()).redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(),
                        StandardCharsets.UTF_8));
                String line;
                while ((line = out.readLine()) != null && !line.startsWith("ClubServer listening on")) {
                    System.out.println(line);
                }
                if (line == null) {
                    fail("the server stand-in did not start");
                }
                System.setProperty("ppa.server.started", "true");
                System.setProperty("ppa.server.pid", String.valueOf(process.pid()));
            } catch (Exception e) {
                throw new AssertionError("the server stand-in did not start", e);
            }
        }
        return url;
    }

    /**
     * Stops the server stand-in, runs the steps (every request then fails to connect, as with no
     * network) and starts it again on the same data.
     */
    public static void whileServerDown(Runnable steps) {
        server();
        ProcessHandle.of(Long.parseLong(System.getProperty("ppa.server.pid"))).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
        try {
            steps.run();
        } finally {
            System.clearProperty("ppa.server.started");
            server();
        }
    }

    /** Posts one action to the server stand-in as a JSON body and returns its answer. */
    public static JSONObject post(Map<String, String> fields) {
        return post(null, fields);
    }

    /** Posts one action with the given userToken header (none when null). */
    public static JSONObject post(String userToken, Map<String, String> fields) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server() + "api").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (userToken != null) {
                connection.setRequestProperty("userToken", userToken);
            }
            try (OutputStream body = connection.getOutputStream()) {
                body.write(new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError("post " + fields, e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met within 10 s");
    }

    /**
     * Registers the fancier on the server stand-in (pparegister) and stores the state the app keeps
     * once a licence check has passed, as LoginViewActivity, SyncActivity and a time sync store it;
     * the check itself (which the server always refuses) is not run. Stored: registered flag, name,
     * phone, token, the given user type, the status flags, owner phone and loft keys of the
     * server's ppaexpiry answer (loft keys only for an approved loft), an ExpireDate a year ahead,
     * the synced flags and the server and clock offsets. Returns the token.
     */
    public static String behindLicence(String name, String phone, String userType) {
        try {
            com.valtemex.ppa.ppa.utility.PPAPreference store = com.valtemex.ppa.ppa.utility.PPAPreference.getSharedInstance();
            android.content.Context app = PPAAppController.getInstance();
            java.util.Map<String, String> fields = new java.util.HashMap<>();
            fields.put("action", "pparegister");
            fields.put("username", name);
            fields.put("phone_no", phone);
            fields.put("deivce_id", com.valtemex.ppa.ppa.utility.PPAPreference.getDeviceIMEI());
            fields.put("apptype", app.getString(R.string.app_type));
            fields.put("model", com.valtemex.ppa.ppa.utility.PPAPreference.getDeviceModalName());
            fields.put("ver", PPAAppController.getInstance().getVersionNumber());
            String token = post(fields).getString("userToken");

            store.clear();
            store.setUserRegistered(true);
            store.setpreferenceString("kRegsiteredUsernameKey", name);
            store.setpreferenceString("kRegsiteredPhonenoKey", phone);
            store.setpreferenceString("kAccessToken", token);
            store.setpreferenceString("kUserType", userType);

            fields.put("action", "ppaexpiry");
            JSONObject expiry = post(token, fields);
            store.putString("ExpireDate", new java.text.SimpleDateFormat("yyyy-MM-dd")
                    .format(new java.util.Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
            store.setpreferenceString("kStatusAccountActivated", "" + expiry.getInt("accountstatus"));
            store.setpreferenceString("kStatusLoftActivated", "" + expiry.getInt("loftstatus"));
            store.setpreferenceString("kStatusCameraActivated", "" + expiry.getInt("isCameraAllowed"));
            store.setpreferenceString("kStatusOwnerPhonenumber", "" + expiry.getString("Orgphone_no"));
            if (expiry.getInt("loftstatus") == 1) {
                store.setpreferenceString("kLoftImageKey", expiry.getString("loft_image"));
                store.setpreferenceString("kLoftLatitudeKey", expiry.getString("latitude"));
                store.setpreferenceString("kLoftLongitudeKey", expiry.getString("longitude"));
            }

            fields.put("action", "syncinfo");
            fields.put("phone", phone);
            long serverTime = Long.parseLong(post(token, fields).getString("isttimestamp")) * 1000L;
            long boot = android.os.SystemClock.elapsedRealtime();
            long device = System.currentTimeMillis();
            store.putLong("lastKnownServersynDifference", serverTime - boot);
            store.putLong("LastopenedTimestamp", device);
            store.putBoolean("kDeviceSynchedOnce", true);
            app.getSharedPreferences("initialSynch", 0).edit().putBoolean("isDeviceSynchedOneTime", true).commit();
            store.setLastMobileInterentTimeDifference(Math.abs(serverTime - device));
            store.setLastSavedTimeDifference(device - boot);
            com.valtemex.ppa.ppa.receivers.TimeChangedReceiver.saveLastTimeStampDiff(device - boot);
            return token;
        } catch (org.json.JSONException e) {
            throw new AssertionError("behindLicence " + phone, e);
        }
    }

    /**
     * Robolectric gives each test a new external storage folder but keeps the app's singletons, which
     * hold the folder they were made with: drop them (and FileProvider's cached roots).
     */
    public static void freshStorage() {
        try {
            for (Field f : new Field[]{PPFileReader.class.getDeclaredField("mSharedInstance"),
                    PPAPreference.class.getDeclaredField("mSharedInstance"),
                    ImageUploadService.class.getDeclaredField("singleInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
