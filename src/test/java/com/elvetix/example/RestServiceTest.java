/*
 * Integration tests that drive the deployed REST service over real HTTP connections. The open
 * method builds a request with optional Basic credentials, and send adds a body to it; status and
 * body read the reply, and createUser and createGroup seed data through the API itself as admin.
 * One server is started before any test and stopped after all of them, and every helper builds its
 * URLs on the shared base. The helpers assert the status of their own seeding calls, so a failure
 * there stops the test before its own checks run.
 */
package com.elvetix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web application, as its web.xml joins filter and servlets, in an embedded Jetty and sends it HTTP
 * requests. The users and groups live in static maps shared by all tests, so each test uses names of its own.
 */
public class RestServiceTest {
    /**
     * The user:password pair of the admin account the data layer already holds at startup, before
     * any test creates users.
     */
    private static final String ADMIN = "admin:password";

    /**
     * Started once in startServer and stopped in stopServer, so the whole test class shares one
     * running application.
     */
    private static Server server;
    /**
     * The root URL of the web application; every helper appends a path that starts with "/rest/"
     * to it.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the operating system for any free port, so the test does not depend on a
        // fixed port being available.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Serves the webapp directory under the context path /example, so requests pass through
        // the filter and servlet mappings as deployed.
        server.setHandler(new WebAppContext("src/main/webapp", "/example"));
        server.start();
        // The bound port is known only after start(); the connector built from the socket address
        // reports it.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Configures the request but does not send it; it goes out on the first call to
     * getResponseCode or a stream, so callers can still add headers afterwards.
     */
    private static HttpURLConnection open(String method, String path, String credentials) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // Null credentials send no Authorization header at all, which the authentication test uses
        // as its anonymous case.
        if (credentials != null) {
            // Basic scheme: the UTF-8 bytes of "user:password", Base64-encoded, after the word
            // Basic.
            connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    private static HttpURLConnection send(String method, String path, String credentials, String contentType,
        String content) throws IOException {
        HttpURLConnection connection = open(method, path, credentials);
        // With a null content, the request goes out with no body and no Content-Type header.
        if (content != null) {
            connection.setRequestProperty("Content-Type", contentType);
            // Output must be enabled before getOutputStream, otherwise that call throws.
            connection.setDoOutput(true);
            // Closing the stream ends the body; the response is read later through the returned
            // connection.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static int status(String method, String path, String credentials) throws IOException {
        return open(method, path, credentials).getResponseCode();
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so error
        // replies are read from the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static String userXml(String username) {
        // The username is inserted without escaping, so callers pass only names that are valid as
        // XML text.
        return "<user><username>" + username + "</username></user>";
    }

    /** Creates a user as admin and, unless null, sets its password; answers the user's credentials. */
    private static String createUser(String username, String password) throws IOException {
        assertEquals(201, send("POST", "/rest/user/", ADMIN, "text/xml", userXml(username)).getResponseCode());
        if (password != null) {
            assertEquals(200, send("PUT", "/rest/user/" + username + "/password", ADMIN, "text/plain", password)
                .getResponseCode());
        }
        // With a null password this returns "name:null"; the callers that pass null ignore the
        // result.
        return username + ":" + password;
    }

    private static void createGroup(String name) throws IOException {
        assertEquals(201, send("POST", "/rest/group/", ADMIN, "text/xml",
            "<group><name>" + name + "</name><description>About " + name + "</description></group>").getResponseCode());
    }

    @Test
    public void authenticationAcceptsTheSeededAdminOnly() throws IOException {
        assertEquals(200, status("GET", "/rest/user/admin", ADMIN));
        // A missing header and a wrong password must each get 401 together with a Basic challenge,
        // so a client knows to retry with credentials.
        for (String credentials : new String[] {null, "admin:wrong"}) {
            HttpURLConnection connection = open("GET", "/rest/user/admin", credentials);
            assertEquals(401, connection.getResponseCode());
            assertTrue(connection.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        }
    }

    @Test
    public void versionIsPickedByHeaderOrQueryParameter() throws IOException {
        // An empty query string means no version was asked for, and it still succeeds, so some
        // default version serves the request.
        for (String query : new String[] {"", "?v=1.0", "?v=2.0"}) {
            assertEquals(query, 200, status("GET", "/rest/user/admin" + query, ADMIN));
        }
        // An unknown version number is a bad request, not a missing resource.
        assertEquals(400, status("GET", "/rest/user/admin?v=9", ADMIN));
        HttpURLConnection connection = open("GET", "/rest/user/admin", ADMIN);
        // The GData-Version header chooses the version without any query parameter.
        connection.setRequestProperty("GData-Version", "2.0");
        assertEquals(200, connection.getResponseCode());
        connection = open("GET", "/rest/user/admin?v=2.0", ADMIN);
        connection.setRequestProperty("GData-Version", "9");
        // A header naming an unknown version fails even though the query names a valid one, so the
        // header is looked at first.
        assertEquals("the header comes before ?v=", 400, connection.getResponseCode());
    }

    @Test
    public void userListIsForAdminsOnly() throws IOException {
        String lister = createUser("lister", "pw");
        HttpURLConnection connection = open("GET", "/rest/user/", ADMIN);
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection).contains("<username>lister</username>"));
        // A user who is not an admin gets 401 for the list rather than 403.
        assertEquals(401, status("GET", "/rest/user/", lister));
    }

    @Test
    public void userIsReadBySelfOrAdmin() throws IOException {
        String reader = createUser("reader", "pw");
        HttpURLConnection connection = open("GET", "/rest/user/reader", reader);
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection).contains("<username>reader</username>"));
        // A user may read only their own record; reading someone else's, even one that exists,
        // answers 401.
        assertEquals(401, status("GET", "/rest/user/admin", reader));
        connection = open("GET", "/rest/user/admin", ADMIN);
        // The admin's record lists the groups it belongs to, among them the admin group.
        assertTrue(body(connection).contains("<name>admin</name>"));
        assertEquals(404, status("GET", "/rest/user/nobody", ADMIN));
    }

    @Test
    public void createUserRefusesDuplicatesEmptyNamesAndOtherContentTypes() throws IOException {
        HttpURLConnection connection = send("POST", "/rest/user/", ADMIN, "text/xml", userXml("creator"));
        assertEquals(201, connection.getResponseCode());
        assertTrue(body(connection).contains("<username>creator</username>"));
        // A double quote is legal in XML element text, so it is sent raw here; an empty givenName
        // element is accepted.
        connection = send("POST", "/rest/user/", ADMIN, "text/xml",
            "<user><username>o\"neil</username><givenName/></user>");
        assertEquals(201, connection.getResponseCode());
        String created = body(connection);
        // The quote comes back escaped as &quot; both in the key attribute and in the link to the
        // new user.
        assertTrue(created.contains("<user key=\"o&quot;neil\">"));
        assertTrue(created.contains("/rest/user/o&quot;neil\" />"));
        // An empty username element is refused with 400.
        assertEquals(400, send("POST", "/rest/user/", ADMIN, "text/xml", "<user><username/></user>").getResponseCode());
        // A name that differs from the existing "creator" only in case counts as a duplicate.
        assertEquals(400, send("POST", "/rest/user/", ADMIN, "text/xml", userXml("CREATOR")).getResponseCode());
        // The request body must be sent as text/xml; the same XML sent as text/plain is refused.
        assertEquals(400, send("POST", "/rest/user/", ADMIN, "text/plain", userXml("other")).getResponseCode());
    }

    @Test
    public void userUpdatesOwnRecord() throws IOException {
        String updater = createUser("updater", "pw");
        // A user may update their own record with their own credentials, without admin rights.
        assertEquals(200, send("PUT", "/rest/user/updater", updater, "text/xml",
            "<user><username>updater</username><email>u@example.com</email></user>").getResponseCode());
        assertTrue(body(open("GET", "/rest/user/updater", updater)).contains("<email>u@example.com</email>"));
    }

    @Test
    public void userLogsInOnceItsPasswordIsSet() throws IOException {
        createUser("newcomer", null);
        // A user whose password was never set cannot log in, not even with an empty password.
        assertEquals(401, status("GET", "/rest/user/newcomer", "newcomer:"));
        assertEquals(200, send("PUT", "/rest/user/newcomer/password", ADMIN, "text/plain", "secret")
            .getResponseCode());
        // Once the admin sets a password, the same user is accepted with it.
        assertEquals(200, status("GET", "/rest/user/newcomer", "newcomer:secret"));
    }

    @Test
    public void deleteUserRemovesIt() throws IOException {
        createUser("leaver", null);
        assertEquals(200, status("DELETE", "/rest/user/leaver", ADMIN));
        // After deletion the user is gone, so reading it gives 404 rather than an empty record.
        assertEquals(404, status("GET", "/rest/user/leaver", ADMIN));
    }

    @Test
    public void groupListHoldsTheAdminGroup() throws IOException {
        HttpURLConnection connection = open("GET", "/rest/group/", ADMIN);
        assertEquals(200, connection.getResponseCode());
        // An admin group already exists at startup, before any test creates groups.
        assertTrue(body(connection).contains("<name>admin</name>"));
    }

    @Test
    public void groupIsReadByName() throws IOException {
        createGroup("readers");
        HttpURLConnection connection = open("GET", "/rest/group/readers", ADMIN);
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection).contains("<description>About readers</description>"));
    }

    @Test
    public void createGroupRefusesDuplicatesAndEmptyNames() throws IOException {
        createGroup("creators");
        // A second group with a name already in use is refused with 400.
        assertEquals(400, send("POST", "/rest/group/", ADMIN, "text/xml", "<group><name>creators</name></group>")
            .getResponseCode());
        assertEquals(400, send("POST", "/rest/group/", ADMIN, "text/xml", "<group><name/></group>").getResponseCode());
    }

    @Test
    public void updateGroupRenamesAndNeedsAName() throws IOException {
        createGroup("before");
        // A name made only of a space counts as empty and is refused.
        assertEquals(400, send("PUT", "/rest/group/before", ADMIN, "text/xml", "<group><name> </name></group>")
            .getResponseCode());
        assertEquals(200, send("PUT", "/rest/group/before", ADMIN, "text/xml",
            "<group><name>after</name><description>Renamed</description></group>").getResponseCode());
        assertTrue(body(open("GET", "/rest/group/after", ADMIN)).contains("<description>Renamed</description>"));
        // Renaming moves the group to its new name, so the old name no longer finds it.
        assertEquals(404, status("GET", "/rest/group/before", ADMIN));
        assertEquals(200, send("PUT", "/rest/group/after", ADMIN, "text/xml",
            "<group><name>after</name><description/></group>").getResponseCode());
        // An empty description element is stored as an empty string and written back as an open
        // and close tag, not as the self-closing form used for null text.
        assertTrue(body(open("GET", "/rest/group/after", ADMIN)).contains("<description></description>"));
    }

    @Test
    public void deleteGroupRemovesIt() throws IOException {
        createGroup("doomed");
        assertEquals(200, status("DELETE", "/rest/group/doomed", ADMIN));
        assertEquals(404, status("GET", "/rest/group/doomed", ADMIN));
    }

    @Test
    public void membersAreAddedListedAndRemoved() throws IOException {
        createGroup("team");
        createUser("member", null);
        // The body lists usernames one per line; an unknown name is skipped without failing the
        // whole request.
        assertEquals(200, send("POST", "/rest/group/team/user/", ADMIN, "text/plain", "member\nunknown\n")
            .getResponseCode());
        String members = body(open("GET", "/rest/group/team/user/", ADMIN));
        assertTrue(members.contains("<username>member</username>"));
        assertFalse(members.contains("unknown"));
        // Membership shows on both sides: in the group's member list and in the user's own record.
        assertTrue(body(open("GET", "/rest/user/member", ADMIN)).contains("<name>team</name>"));
        assertEquals(200, status("DELETE", "/rest/group/team/user/member", ADMIN));
        assertFalse(body(open("GET", "/rest/group/team/user/", ADMIN)).contains("member"));
        // Removing a member also takes the group out of the user's record.
        assertFalse(body(open("GET", "/rest/user/member", ADMIN)).contains("<name>team</name>"));
    }

    @Test
    public void membershipInAdminGrantsTheAdminRole() throws IOException {
        String promoted = createUser("promoted", "pw");
        // Before the change, the user is refused the group list, which is for admins only.
        assertEquals(401, status("GET", "/rest/group/", promoted));
        assertEquals(200, send("POST", "/rest/group/admin/user/", ADMIN, "text/plain", "promoted").getResponseCode());
        // Joining the admin group grants admin rights from the very next request, without logging
        // in again.
        assertEquals(200, status("GET", "/rest/group/", promoted));
    }
}
