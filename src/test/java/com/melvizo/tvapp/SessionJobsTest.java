/*
 * Drives the screens around login and the session life cycle: update check, language switch,
 * registration, password reset, feedback, keep-alive, error screen, logout and exit. Each test
 * reaches the login screen through loginScreen or logs in with the base class's login, acts
 * through device taps and typing, then checks the top activity, toasts, dialogs and the backend's
 * records. Backend settings made with setLastVersion, setApkFile and fail decide which path the
 * app takes. Exit dialogs call System.exit, which tapOkAndCatchExit blocks and reports so the test
 * run keeps going.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.VideoView;

import com.uplay.v3.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

/** Issue 4: the jobs at the login screen and of the session (update, language, register, reset, feedback, keep-alive, logout, exit). */
public class SessionJobsTest extends JobTestBase {

    /**
     * Starts IntroActivity and presses the centre key to move past it, returning the activity then
     * on top, which is the login screen in these tests.
     */
    private Activity loginScreen() {
        device.start(IntroActivity.class);
        device.key("DPAD_CENTER");
        return device.top();
    }


    /** Taps OK on an exit dialog, whose System.exit(0) would end the JVM: it is stopped here and reported. */
    private boolean tapOkAndCatchExit() {
        // The current manager is kept so that finally can put it back for the rest of the run.
        SecurityManager before = System.getSecurityManager();
        boolean[] exited = {false};
        // Both checkPermission overrides allow everything, so exit is the only thing blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Recording before throwing lets the caller tell an exit apart from any other
                // failure of the tap.
                exited[0] = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // button1 is the dialog's positive button; the SecurityException rises through the tap
            // and is caught below.
            device.tap("button1");
        } catch (SecurityException e) {
            // the app ended its process here
        } finally {
            System.setSecurityManager(before);
        }
        // settle runs work the app left queued, so the backend's records are complete before the
        // caller checks them.
        device.settle();
        return exited[0];
    }

    @Test
    public void deniedStoragePermissionToastsAndFinishes() {
        // Denied permissions make the app ask at runtime; the request is answered by hand below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity main = (MainActivity) loginScreen();
        // The last permission request holds the code and the names that the answer must echo.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // the user denies both in the system's dialog
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        device.settle();
        // The toast names WRITE_EXTERNAL_STORAGE, the second of the two denied permissions.
        assertEquals("Required permission 'android.permission.WRITE_EXTERNAL_STORAGE' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        // Either state is accepted, since finishing may or may not have completed by now.
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    @Test
    public void newerVersionShowsChangelogAndOkInstallsTheDownloadedApk() throws Exception {
        // A temporary file holds the bytes the backend serves as the update.
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), "PK\3\4 stand-in apk".getBytes());
        backend.setApkFile(apk.getPath());   // kept across reset: set back to none at the end
        // A last version newer than the app's own makes the login screen show the update dialog
        // with the changelog.
        backend.setLastVersion("202301010000");

        assertTrue(loginScreen() instanceof MainActivity);
        assertTrue(dialogText().contains("Faster channel zapping\nNew sport row\nBug fixes"));
        device.tap("button1");

        assertTrue(requested("/app/update.apk"));
        // The install intent points at the downloaded file through the file provider's content
        // URI.
        Intent install = lastOutside();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.uplay.v3.fileprovider/downloads/uplay/app.apk", install.getData().toString());
        File downloaded = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "uplay/app.apk");
        // The file under the app's external Downloads directory must equal the served bytes, byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        backend.setApkFile(null);
    }

    @Test
    public void failedUpdateDownloadKeepsTheLoginForm() {
        backend.setLastVersion("202301010000");
        // With the download failing, the app toasts, launches nothing, drops the dialog and keeps
        // the login form.
        backend.fail("app/update.apk");
        loginScreen();
        device.tap("button1");
        assertEquals("Update error!", ShadowToast.getTextOfLatestToast());
        assertTrue(device.outsideIntents.isEmpty());
        assertTrue(device.top() instanceof MainActivity);
        assertNull(device.dialog());
        assertTrue(visible("loginlayout"));
    }

    @Test
    public void newerVersionNoKeepsTheLoginForm() {
        backend.setLastVersion("202301010000");
        loginScreen();
        // button2 is the negative answer, after which no download is requested.
        device.tap("button2");
        assertNull(device.dialog());
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(visible("loginlayout"));
        assertTrue(!requested("/app/update.apk"));
    }

    @Test
    public void sameVersionShowsNoDialogAndPlaysTheBackgroundVideo() {
        loginScreen();
        assertNull(device.dialog());
        assertTrue(visible("loginlayout"));
        // With no update to offer, the login screen's background VideoView plays the loop stream
        // from the backend.
        assertEquals(StubBackend.BASE + "/media/bg/loop/index.m3u8",
                shadowOf((VideoView) device.view("bg_video")).getVideoURIString());
    }

    @Test
    public void switchLanguageRestartsTheLoginScreenInThai() {
        Activity before = loginScreen();
        assertEquals("Login", text("button11"));
        device.tap("icoLang");
        // icoLang asks for confirmation before switching.
        assertEquals("Change the language?", dialogText());
        device.tap("button1");
        // The switch restarts the login screen, so a new MainActivity instance is on top.
        assertTrue(device.top() instanceof MainActivity && device.top() != before);
        // The choice is stored in the ihdfiveUserInfo preferences under languagesaved, which
        // outlives the restart.
        assertEquals("th", device.top().getSharedPreferences("ihdfiveUserInfo", 0).getString("languagesaved", ""));
        assertEquals("เข้าสู่ระบบ", text("button11"));
    }

    @Test
    public void registerAddsAUserWhoCanThenLogIn() {
        loginScreen();
        device.tap("btnReg");
        assertTrue(device.top() instanceof RegisterActivity);
        device.type("editText9", "newbie");
        // The password holds a space and an ampersand, so the later login works only if both reach
        // the backend unchanged.
        device.type("editText10", "pass 1&2");
        device.type("editText11", "pass 1&2");
        device.type("editText12", "0899999999");
        device.type("editText13", "newbie@melvizo.test");
        device.tap("button2");
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
        // The backend stored the phone typed into editText12.
        assertEquals("0899999999", backend.user("newbie", "phone"));

        // Registration returns to the login form, which is filled with the new account.
        device.type("editText2", "newbie");
        device.type("editText3", "pass 1&2");
        device.tap("button11");
        assertTrue(device.top() instanceof HomeActivity);
        // The session the app holds is the one the backend issued for that user.
        assertEquals(backend.user("newbie", "session"), HomeActivity.sessionId);
        // the passwords travel in the request bodies, not in the addresses that logs record
        assertFalse(requested("password="));
    }

    @Test
    public void registerWithATakenNameShowsTheMessage() {
        loginScreen();
        device.tap("btnReg");
        device.type("editText9", "demo");
        device.type("editText10", "x1234");
        device.type("editText11", "x1234");
        device.tap("button2");
        // A rejected name keeps RegisterActivity open and shows the server's message in txtErr.
        assertTrue(device.top() instanceof RegisterActivity);
        assertTrue(visible("txtErr"));
        assertEquals("This username is already taken", text("txtErr"));
    }

    @Test
    public void resetPasswordChecksTheContact() {
        loginScreen();
        device.tap("btnForgetPass");
        assertTrue(device.top() instanceof ForgetPassActivity);
        device.type("editText6", "demo");
        device.type("editText7", "0800000000");
        device.tap("button2");
        assertEquals("The contact does not match this user", text("txtErr"));
        // A phone that does not match the user's contact is rejected without counting a reset.
        assertEquals("0", backend.user("demo", "resets"));

        // Only the contact field is typed again; the username stays from the first try.
        device.type("editText7", "0811111111");
        device.tap("button2");
        assertEquals("SUCCESS", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("1", backend.user("demo", "resets"));
    }

    @Test
    public void feedbackFromTheLoginScreenSendsTheSenderAndTheMessage() {
        loginScreen();
        device.tap("btnFeedback");
        assertTrue(device.top() instanceof FeedbackActivity);
        device.type("editText4", "viewer+tv@mail.test");
        // The sender and message hold +, & and spaces, which must arrive unchanged.
        device.type("edit_texto", "Channel 3 & 5 freeze at night");
        device.tap("button13");
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
        String received = backend.feedback().get(0);
        // The stored feedback starts with the sender and the app version and ends with the MESSAGE
        // section.
        assertTrue(received, received.startsWith("viewer+tv@mail.test: appversion: 202102100000\n"));
        assertTrue(received, received.endsWith("MESSAGE:\nChannel 3 & 5 freeze at night\n"));
    }

    @Test
    public void feedbackThatFailsToSendKeepsTheMessage() {
        loginScreen();
        device.tap("btnFeedback");
        // With feedback failing, the activity stays open with the text kept and the send button
        // enabled for a retry.
        backend.fail("feedback");
        device.type("edit_texto", "No sound on Channel 7");
        device.tap("button13");
        assertEquals("Feedback not sent, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof FeedbackActivity);
        assertEquals("No sound on Channel 7", text("edit_texto"));
        assertTrue(device.view("button13").isEnabled());
    }

    @Test
    public void feedbackAfterLoginShowsTheContactInfo() {
        login("demo", "demo1234");
        drawer(R.id.nav_setting);
        // From the settings screen the drawer opens, button3 opens feedback, which after login
        // shows the contact line.
        device.tap("button3");
        assertTrue(device.top() instanceof FeedbackActivity);
        assertEquals("Line @melvizo-demo", text("textView57"));
    }

    @Test
    public void keepAliveOnAnEndedSessionLogsOut() {
        login("demo", "demo1234");
        // Logging in sends a keep-alive request carrying the app version and the session id.
        assertTrue(requested("user/keepalive/?appversion=202102100000&user_loggedsession=" + HomeActivity.sessionId));
        assertTrue(device.top() instanceof HomeActivity);
        backend.reset();   // the server forgets every session
        drawer(R.id.nav_setting);
        device.back();     // Home resumes and checks its session at once
        assertEquals("Session Expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
        // The app logs out on the server before returning to login.
        assertTrue(requested("user/logout/"));
    }

    @Test
    public void errorScreenOffersBackWifiSettingsAndRestart() {
        login("demo", "demo1234");
        device.start(new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class));
        // btnErrOk closes the error screen and returns to Home.
        device.tap("btnErrOk");
        assertTrue(device.top() instanceof HomeActivity);

        device.start(new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class));
        device.tap("btnErrCheckConnection");
        // btnErrCheckConnection launches the system Wi-Fi settings component, and the error screen
        // closes behind it.
        Intent wifi = lastOutside();
        assertEquals("com.android.settings.wifi.WifiSettings", wifi.getComponent().getClassName());
        assertTrue(device.top() instanceof HomeActivity);

        device.start(new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class));
        device.tap("btnErrRestartApp");
        // btnErrRestartApp starts the app again from IntroActivity.
        assertTrue(device.top() instanceof IntroActivity);
    }

    @Test
    public void errorScreenOnADeviceWithoutWifiSettingsCloses() {
        login("demo", "demo1234");
        // checkActivities(true) makes starts of unknown components fail, so the Wi-Fi settings
        // launch fails here; the error screen still closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        device.start(new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class));
        device.tap("btnErrCheckConnection");
        assertTrue(device.top() instanceof HomeActivity);
    }

    @Test
    public void drawerLogoutEndsTheSessionAndOpensLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_logout);
        assertTrue(device.top() instanceof MainActivity);
        // The backend's session count for demo drops to zero.
        assertEquals("0", backend.user("demo", "sessions"));
    }

    @Test
    public void phoneSettingsLogoutEndsTheSessionAndOpensLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_account);
        assertTrue(device.top() instanceof OtherSetting_Phone);
        device.tap("btnLogout");
        // button1 confirms the logout dialog.
        device.tap("button1");
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("0", backend.user("demo", "sessions"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletSettingsLogoutEndsTheSessionAndOpensLogin() {
        login("demo", "demo1234");
        // With the landscape tablet qualifiers, Home's accountIcon opens OtherSetting.
        device.tap("accountIcon");
        assertTrue(device.top() instanceof OtherSetting);
        device.tap("btnLogout");
        device.tap("button1");
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("0", backend.user("demo", "sessions"));
    }

    @Test
    public void exitFromHomeLogsOut() {
        login("demo", "demo1234");
        device.back();
        // Back on Home opens the exit dialog.
        assertTrue(dialogText().startsWith("Exit"));
        assertTrue(tapOkAndCatchExit());
        assertEquals("0", backend.user("demo", "sessions"));
        // Before exiting, the app sends an intent in CATEGORY_HOME to another app.
        assertTrue(lastOutside().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void exitFromTheLoginScreenLogsOut() {
        HomeActivity.sessionId = backend.newSession("demo");   // a session the app still holds
        loginScreen();
        device.back();
        assertTrue(dialogText().startsWith("Exit"));
        // Exiting from the login screen also ends the session the app held.
        assertTrue(tapOkAndCatchExit());
        assertEquals("0", backend.user("demo", "sessions"));
    }
}
