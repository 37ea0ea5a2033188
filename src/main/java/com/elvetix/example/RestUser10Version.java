/*
 * Serves user resources for API version 1.0: GET lists all users or returns one, POST creates a
 * user from an XML body, PUT replaces a user's username, name parts and email or sets a password
 * from a plain-text body, and DELETE removes a user. Each handler splits the path with shredPath,
 * checks the caller's role or identity and the content type, then gets the UserService from
 * DataFactory, acts on it and writes XML back. parseUser turns a request body into a User, and
 * encodeXmlUser writes a User, its links and its groups as XML; the handlers share both. Failures
 * are reported through sendError with a status and a message.
 */
package com.elvetix.example;

import com.elvetix.example.data.DataFactory;
import com.elvetix.example.data.Group;
import com.elvetix.example.data.User;
import com.elvetix.example.data.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * <em>Example REST</em> Version 1.0.
 * </p>
 * 
 * <p>
 * This REST Web service uses the following URL scheme:
 * <table border="0" cellpadding="2" cellspacing="2">
 * <thead>
 * <tr>
 * <td>URL</td>
 * <td>HTTP Method</td>
 * <td>Description</td>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>/rest/1.0/user</td>
 * <td>GET</td>
 * <td>
 * Get a list of all users. Only 'admin' users are authorized</td>
 * </tr>
 * <tr>
 * <td>/rest/1.0/user/</td>
 * <td>GET</td>
 * <td>
 * Get a list of all users. Only 'admin' users are authorized</td>
 * </tr>
 * <tr>
 * <td>/rest/1.0/user/</td>
 * <td>POST</td>
 * <td>Create a user.</td>
 * </tr>
 * <tr>
 * <td>/rest/1.0/user/&lt;username&gt;)</td>
 * <td>GET</td>
 * <td>Get a user (admin or the logged in user) resource.</td>
 * </tr>
 * <tr>
 * <td>/rest/1.0/user/&lt;username&gt;)</td>
 * <td>PUT</td>
 * <td>Change the properties of a user (admin or the logged in user)</td>
 * <tr>
 * <td>/rest/1.0/user/&lt;username&gt;)/password</td>
 * <td>PUT</td>
 * <td>Change the password of a user (admin or the logged in user)</td>
 * </tr>
 * </tbody>
 * </table>
 * </p>
 * 
 * <p>
 * User resources are in the <code>text/xml</code> format per RFC 3023 has
 * follows:
 * 
 * <pre>
 * spaces and line feeds ignored
 * 
 * username                     := (required element)
 * given name                   := (optional element)
 * additional name              := (optional element)
 * family name                  := (optional element)
 * email                        := (optional element)
 * 
 * &lt;user key=&quot;johndoe&quot;&gt;
 *   &lt;link rel=&quot;self&quot; type=&quot;text/xml&quot; href=&quot;http://rest.example/restuser20service/api/foo&quot; /&gt;
 *   &lt;id&gt;                     := (ignored)&lt;/id&gt;
 *   &lt;created&gt;                := (ignored)&lt;/created&gt;
 *   &lt;updated&gt;                := (ignored)&lt;/updated&gt;
 *   &lt;username&gt;               := username&lt;/username&gt;
 *   &lt;givenName&gt;              := given name&lt;/givenName&gt;
 *   &lt;additionalName&gt;         := additional name&lt;/additionalName&gt;
 *   &lt;familyName&gt;             := family name&lt;/familyName&gt;
 *   &lt;email&gt;                  := email&lt;/email&gt;
 * &lt;/user&gt;
 * </pre>
 * 
 * </p>
 */
public class RestUser10Version extends BaseRestVersion {
    /** File version identifier. */
    private static final long serialVersionUID = 1L;

    /** The supported version. */
    private static final String VERSION = "1.0";

    /**
     * The returned string is the key under which RestUserServlet registers this instance; it also
     * registers it under the null key, so requests without a version reach it too.
     */
    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Adds nothing to the parent's setup; RestUserServlet calls init(config) on this instance,
     * which reaches this method, before registering it.
     */
    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * Two path shapes are served: the root "/" lists every user to admins only, and "/<username>"
     * returns one user to an admin or to that same authenticated user. Any other shape gets 400.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();

        // getPathInfo returns null when the request URL ends at the servlet mapping itself, so
        // there is no path to split.
        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }
        String[] components = shredPath(pathInfo); // TODO: lowercase?

        // Declared here because only the two successful branches assign it; the error branch
        // returns before the final flush.
        PrintWriter out;
        if (components.length == 1 && components[0].equals("/")) {
            // The role check runs before the service is looked up or anything is written.
            if (!req.isUserInRole(ROLE_ADMIN)) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
                return;
            }
            // A path of "/" returns all users.

            String self = req.getRequestURL().toString();

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);

            // Status and content type are set before getWriter is called, so the writer is created
            // with the content type already in place.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);
            out = resp.getWriter();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            out.println("<users>");

            // Each user's self link is the request URL with the username appended, e.g.
            // ".../user/" and "johndoe" give ".../user/johndoe". encodeXmlUser writes no XML
            // declaration, so the single one above heads the whole list.
            for (User user : userService.findAll()) {
                encodeXmlUser(out, user, self + user.getUsername());
            }

            out.println("</users>");
        } else if (components.length == 2) {
            // A path of "/<username>" returns that user resource, using the
            // request URL as the self reference.

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);

            String username = components[1];

            // A non-admin may only read their own record. The comparison ignores case, so a login
            // of "JohnDoe" may read "johndoe". If getRemoteUser returns null, equalsIgnoreCase is
            // false and only admins pass.
            if (!req.isUserInRole(ROLE_ADMIN) && !username.equalsIgnoreCase(req.getRemoteUser())) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
                return;
            }

            // The lookup uses the name exactly as it appears in the path.
            User user = userService.findByUsername(username);
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "User " + components[1] + " not found.");
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);
            out = resp.getWriter();

            // Here the request URL already ends in the username, so it serves as the self link
            // unchanged.
            String self = req.getRequestURL().toString();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            encodeXmlUser(out, user, self);
        } else {
            // Paths with more segments, such as "/<username>/<property>", end up here.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Unsupported request. Retrieving User properties not implemented.");
            return;
        }

        out.flush();
    }

    /**
     * Only an admin POST to "/" with an XML body creates a user. The checks run in the order role,
     * content type, path, so a non-admin gets 401 even for a malformed request.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        String contentType = req.getContentType();

        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        // Compared with equals, so the header must match the constant exactly; a missing header is
        // null and fails too.
        if (!MIME_TYPE_XML.equals(contentType)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "POST 'Content-Type: " + contentType + "' not supported");
            return;
        }

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }
        String[] components = shredPath(pathInfo); // TODO: lowercase?

        if (components.length == 1 && components[0].equals("/")) {
            // POST to "/" --> create a new user

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);

            InputStream in = req.getInputStream();
            // parseUser throws IOException for malformed XML or for a user element without
            // username. That exception leaves doPost as is rather than becoming a 400 here.
            User user = parseUser(in);
            // Also rejects a username that is empty after parseUser trims it, e.g. "<username>
            // </username>" becomes "".
            if (user.getUsername() == null || user.getUsername().length() == 0) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "'username' required");
                return;
            }

            try {
                // Any IllegalArgumentException from save is reported as a duplicate username.
                userService.save(user);
            } catch (IllegalArgumentException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Duplicate username");
                return;
            }

            // 201 Created, with the new resource in the body.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            resp.setContentType(MIME_TYPE_XML);
            PrintWriter out = resp.getWriter();

            // The self URL of the new user is the request URL followed by
            // the username.

            String self = req.getRequestURL().toString();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            encodeXmlUser(out, user, self + user.getUsername());
            out.flush();
        }
    }

    /**
     * PUT has two forms. "/<username>" takes an XML user and overwrites the stored user's fields.
     * "/<username>/password" takes plain text and sets the password. Both allow an admin or the
     * named user. Unlike POST, the role check follows path parsing, because it needs the username
     * from the path.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        String contentType = req.getContentType();

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }
        String[] components = shredPath(pathInfo); // TODO: lowercase?

        if (components.length == 2) {
            // PUT to "/<username>"
            // --> modify a user's attributes (other than password)

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);

            String username = components[1];

            if (!req.isUserInRole(ROLE_ADMIN) && !username.equalsIgnoreCase(req.getRemoteUser())) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
                return;
            }

            if (!MIME_TYPE_XML.equals(contentType)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "PUT 'Content-Type: " + contentType + "' not supported");
                return;
            }

            // The stored user must exist under the path name before the body is read; a missing
            // one gives 404 even when the payload is valid.
            User user = userService.findByUsername(username);
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "User " + components[1] + " not found.");
                return;
            }

            InputStream in = req.getInputStream();
            User newUser = parseUser(in);

            // Copy the new user properties to this user. Note that username
            // in the URL does not need to equal username in the payload;
            // the payload's username is used.

            username = newUser.getUsername();
            // As in POST, a blank or missing payload username is rejected before the stored user
            // is changed.
            if (username == null || username.length() == 0) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "'username' required");
                return;
            }
            user.setUsername(username);

            // These are copied even when the payload omits them, so an omitted element replaces
            // the stored value with whatever a newly built User holds for it.
            user.setGivenName(newUser.getGivenName());
            user.setAdditionalName(newUser.getAdditionalName());
            user.setFamilyName(newUser.getFamilyName());

            user.setEmail(newUser.getEmail());

            try {
                // save receives the same object found above, renamed if the payload gave a
                // different username. As in POST, any IllegalArgumentException is reported as a
                // duplicate username.
                userService.save(user);
            } catch (IllegalArgumentException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Duplicate username");
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);
            PrintWriter out = resp.getWriter();

            String self = req.getRequestURL().toString();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            // The self link is the request URL, which still holds the old username when the
            // payload renamed the user.
            encodeXmlUser(out, user, self);
            out.flush();
        } else if (components.length == 3 && components[2].equals("password")) {
            // PUT to "/<username>/password" --> set the user's password from
            // the first line of the plain text body.

            String username = components[1];

            // Same own-record-or-admin rule as the GET of a single user.
            if (!req.isUserInRole(ROLE_ADMIN) && !username.equalsIgnoreCase(req.getRemoteUser())) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
                return;
            }

            // The password body must be sent as plain text, unlike the XML user updates.
            if (!MIME_TYPE_PLAIN.equals(contentType)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "PUT 'Content-Type: " + contentType + "' not supported");
                return;
            }

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);
            User user = userService.findByUsername(username);
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "User " + components[1] + " not found.");
                return;
            }

            // Only the first line is read. readLine returns it without the line terminator, or
            // null when the body is empty, and that value is passed on as is.
            BufferedReader in = req.getReader();
            String password = in.readLine();
            try {
                // On NoSuchAlgorithmException the error is printed and logged, and the method
                // returns without setting a status itself.
                userService.setPassword(user, password);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                log("Unable to save password", e);
                return;
            }
            // Success is a 200 with no body.
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request");
            return;
        }
    }

    /**
     * DELETE is admin-only and accepts only "/<username>". The user is found by name, then removed
     * by its id.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();

        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }
        String[] components = shredPath(pathInfo); // TODO: lowercase?

        if (components.length == 2) {
            // DELETE to "/<username>" --> remove that user

            UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);

            User user = userService.findByUsername(components[1]);
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "User " + components[1] + " not found.");
                return;
            }

            userService.remove(user.getId());

            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            // The root path and deeper paths both land here.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request");
            return;
        }
    }

    /**
     * Parses the whole body as a DOM document and fills one new User from it. Every "user" element
     * in the document is visited in document order, so later ones overwrite fields set by earlier
     * ones; with none, the User comes back as constructed. Within each, getElementsByTagName
     * searches all descendants, the first match wins, and its text is trimmed.
     */
    private User parseUser(InputStream in) throws IOException {
        User user = new User();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so no external entities are resolved
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // If the factory rejects the feature above, setFeature throws
            // ParserConfigurationException, which becomes an IOException below, so no parse
            // happens without the feature set.
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(in);

            // normalize text representation
            doc.getDocumentElement().normalize();

            NodeList listOfUsers = doc.getElementsByTagName("user");

            for (int i = 0; i < listOfUsers.getLength(); i++) {
                Node firstUserNode = listOfUsers.item(i);
                // getElementsByTagName yields elements, and this test guards the cast.
                if (firstUserNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element firstUserElement = (Element) firstUserNode;

                    NodeList nl = firstUserElement.getElementsByTagName("username");
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        user.setUsername(e.getTextContent().trim());
                    } else {
                        // A user element without username aborts the whole parse, even when an
                        // earlier user element supplied one.
                        throw new IOException("Required element 'username' not provided.");
                    }

                    nl = firstUserElement.getElementsByTagName("givenName");
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        user.setGivenName(e.getTextContent().trim());
                    }

                    nl = firstUserElement.getElementsByTagName("additionalName");
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        user.setAdditionalName(e.getTextContent().trim());
                    }

                    nl = firstUserElement.getElementsByTagName("familyName");
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        user.setFamilyName(e.getTextContent().trim());
                    }

                    nl = firstUserElement.getElementsByTagName("email");
                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        user.setEmail(e.getTextContent().trim());
                    }
                }
            }

        } catch (ParserConfigurationException e) {
            // Parser setup errors and XML syntax errors are both rethrown as IOException with the
            // original as cause, so callers deal with one exception type.
            IOException ex = new IOException("Error parsing user");
            ex.initCause(e);
            throw ex;
        } catch (SAXException e) {
            IOException ex = new IOException("Error parsing user");
            ex.initCause(e);
            throw ex;
        }

        return user;
    }

    /**
     * Write user as XML.
     * 
     * @param out
     *            The <code>PrintWriter</code>
     * @param user
     *            User instance to encode.
     * @param self
     *            The self URL of the user.
     * @return <code>PrintWriter</code>
     * @throws IOException
     */
    public static PrintWriter encodeXmlUser(PrintWriter out, User user, String self) throws IOException {
        // Writes one user element with no line breaks. The key attribute and both link hrefs go
        // through escapeXml; text elements are written by writeTextElement.
        out.write("<user key=\"");
        out.write(escapeXml(user.getUsername()));
        out.write("\">");

        // The self and edit links both point at this user resource.

        out.write("<link rel=\"self\" type=\"");
        out.write(MIME_TYPE_XML);
        out.write("\" href=\"");
        out.write(escapeXml(self));
        out.write("\" />");

        // The edit link carries the same escaped URL as the self link.
        out.write("<link ref=\"edit\" href=\"");
        out.write(escapeXml(self));
        out.write("\" />");

        // The id is written unconditionally; the fields below are skipped when null.
        writeTextElement(out, "id", user.getId());

        // Dates are formatted with the ISO_8601 formatter and left out when not set.
        Date date = user.getCreated();
        if (date != null) {
            writeTextElement(out, "created", ISO_8601.format(date));
        }

        date = user.getUpdated();
        if (date != null) {
            writeTextElement(out, "updated", ISO_8601.format(date));
        }

        String value = user.getUsername();
        if (value != null) {
            writeTextElement(out, "username", value);
        }

        value = user.getGivenName();
        if (value != null) {
            writeTextElement(out, "givenName", value);
        }

        value = user.getAdditionalName();
        if (value != null) {
            writeTextElement(out, "additionalName", value);
        }
        
        value = user.getFamilyName();
        if (value != null) {
            writeTextElement(out, "familyName", value);
        }

        value = user.getEmail();
        if (value != null) {
            writeTextElement(out, "email", value);
        }

        // The groups element always appears, with size set to the list's count; e.g. two groups
        // give size="2" followed by two group elements.
        List<Group> groups = user.getGroups();
        out.write("<groups size=\"");
        out.write(Integer.toString(groups.size()));
        out.write("\">");
        for (Group group : user.getGroups()) {
            out.write("<group>");

            // A group's id and name are each left out when null, so a group element may be empty.
            value = group.getId();
            if (value != null) {
                writeTextElement(out, "id", value);
            }

            value = group.getName();
            if (value != null) {
                writeTextElement(out, "name", value);
            }
            out.write("</group>");
        }
        out.write("</groups>");

        out.write("</user>");

        // Returns the same writer it was given, so calls can be chained.
        return out;
    }

}
