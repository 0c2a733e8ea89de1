/*
 * Keeps logged-in sessions in a process-wide map keyed by a random cookie value. login checks the
 * password and creates the session, and session finds it again from the cookie on later requests.
 * Each session's second token is written into forms by csrfField and checked on post by validForm.
 */
package torlalor.servlets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.WebPasswordDialog;

/** Web logins: the password check, session cookies and the per-session form token. */
final class WebAuth {
    private static final String COOKIE = "madtown_session";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Read and written by concurrent request threads, hence a ConcurrentHashMap.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<String, Session>();

    private WebAuth() {
    }

    /** A logged-in browser: its cookie value and the token its forms must post back. */
    static final class Session {
        final String id = token();
        final String csrf = token();
    }

    private static String token() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, with no padding because
        // 24 divides by 3.
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The session named by the request's cookie, or null. */
    static Session session(HttpServletRequest req) {
        // getCookies gives null when the request has no cookies. A cookie value not in the map is
        // skipped, so a stale cookie next to a current one still finds the session.
        for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
            Session s = COOKIE.equals(c.getName()) ? SESSIONS.get(c.getValue()) : null;
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** Starts a session and sets its cookie when the password is the one set in the program. */
    static Session login(String password, HttpServletResponse resp) {
        if (!WebPasswordDialog.matches(password)) {
            return null;
        }
        Session s = new Session();
        SESSIONS.put(s.id, s);
        Cookie c = new Cookie(COOKIE, s.id);
        c.setPath("/");
        // HttpOnly keeps the cookie out of page script.
        c.setHttpOnly(true);
        resp.addCookie(c);
        return s;
    }

    static String csrfField(Session session) {
        // The token holds only letters, digits, - and _, so it goes into the attribute without
        // escaping.
        return "<input type=\"hidden\" name=\"csrf\" value=\"" + session.csrf + "\">";
    }

    /** True when the post carries this session's form token. */
    static boolean validForm(HttpServletRequest req, Session session) {
        // A missing csrf parameter reads as "" and never matches the 32-character token.
        return MessageDigest.isEqual(session.csrf.getBytes(StandardCharsets.UTF_8),
            WebUi.param(req, "csrf").getBytes(StandardCharsets.UTF_8));
    }
}
