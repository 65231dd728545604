/*
 * Covers the path from the intro screen to the login form and the outcomes of a login: success
 * stores the session, while a failed request, a wrong password or an account busy elsewhere keeps
 * the login screen and shows a dialog.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndLoginTest extends JobTestBase {

    @Test
    public void startShowsIntroThenLoginForm() {
        assertTrue(device.start(IntroActivity.class) instanceof IntroActivity);
        // The center key moves on from the intro to the login screen.
        device.key("DPAD_CENTER");
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(visible("loginlayout"));
        assertTrue(visible("editText2"));
        assertTrue(visible("button11"));
    }

    @Test
    public void loginOpensHomeWithTheSession() {
        assertTrue(login("demo", "demo1234") instanceof HomeActivity);
        assertEquals(backend.user("demo", "session"), HomeActivity.sessionId);
        // the password travels in the request body, not in the address that logs record
        assertTrue(requested("user/loginnew/"));
        assertFalse(requested("demo1234"));
    }

    @Test
    public void unreachableServerKeepsTheLoginForm() {
        // Even when the version check fails, the login form is still reached.
        backend.fail("app/version.xml");
        assertTrue(device.start(IntroActivity.class) instanceof IntroActivity);
        device.key("DPAD_CENTER");
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(visible("loginlayout"));

        backend.fail("user/loginnew");
        assertTrue(login("demo", "demo1234") instanceof MainActivity);
        assertTrue(dialogText().contains("Wrong user name or password."));
        // A failed login request leaves the static session empty.
        assertEquals("", HomeActivity.sessionId);
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() {
        assertTrue(login("demo", "wrong") instanceof MainActivity);
        assertTrue(dialogText().contains("Wrong user name or password."));
        // A wrong password must not start a session on the backend.
        assertEquals("", backend.user("demo", "session"));
    }

    @Test
    public void accountInUseElsewhereShowsTheAlreadyLoggedDialog() {
        assertTrue(login("busy", "busy1234") instanceof MainActivity);
        assertTrue(dialogText().startsWith("This account is in use on another device"));
    }

}
