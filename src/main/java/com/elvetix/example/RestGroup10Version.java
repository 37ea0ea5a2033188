/*
 * Serves version 1.0 of the group REST resource. Each HTTP handler first requires the admin role,
 * then splits the path info with shredPath and picks a branch by the number of components. Groups
 * and users are looked up and saved through services obtained from DataFactory. Request bodies are
 * read either as XML by parseGroup or as plain-text lines of usernames, and responses are written
 * as XML by encodeXmlGroup and RestUser10Version.encodeXmlUser. An IOException thrown here,
 * including a parse failure, propagates to BaseRestServlet, which wraps it in a ServletException.
 */
package com.elvetix.example;

import com.elvetix.example.data.DataFactory;
import com.elvetix.example.data.Group;
import com.elvetix.example.data.GroupService;
import com.elvetix.example.data.User;
import com.elvetix.example.data.UserService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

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

public class RestGroup10Version
    extends BaseRestVersion {
    private static final long serialVersionUID = 1;
    /**
     * RestGroupServlet registers this instance under this key and also under the null key, so a
     * request with neither a GData-Version header nor a v parameter is handled here too.
     */
    private static final String VERSION = "1.0";

    public String getVersion() {
        return VERSION;
    }

    public void init()
        throws ServletException {
        super.init();
    }

    /**
     * Path shapes as shredded: "/" gives ["/"] and lists all groups, "/ADMIN" gives ["/", "ADMIN"]
     * and returns one group, and "/ADMIN/user/" gives ["/", "ADMIN", "user", "/"] and lists the
     * members.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        PrintWriter out;

        // Authorization is checked before the path, so an unauthorized caller gets 401 even for a
        // malformed path.
        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        // Without this check a null path would reach shredPath, which returns an empty array and
        // would fall through to the unsupported-request branch with a less helpful message.
        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }

        String[] components = shredPath(pathInfo);

        if ((components.length == 1) && (components[0].equals("/"))) // retrieve list of groups
        {
            // Each self link appends the group name to the request URL, which ends in "/" in this
            // branch, so ".../group/" plus "ADMIN" gives ".../group/ADMIN".
            String self = req.getRequestURL().toString();
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);

            out = resp.getWriter();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            out.println("<groups>");

            for (Group group : groupService.findAll()) {
                encodeXmlGroup(out, group, self + group.getName());
            }

            out.println("</groups>");
        } else if (components.length == 2) {
            // get group

            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            Group group = groupService.findByName(components[1]);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + components[1] + " not found.");
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);

            out = resp.getWriter();

            // Here the request URL already ends with the group name, so it is used unchanged as
            // the self link.
            String self = req.getRequestURL().toString();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");

            encodeXmlGroup(out, group, self);
        } else if (components.length == 4) // retrieve list of users
        {
            // The third component must be the literal "user", and the fourth is never read, so
            // "/ADMIN/user/" and "/ADMIN/user/x" both list the members.
            if (!components[2].equals("user")) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request.");
                return;
            }

            String groupName = components[1];
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            String self = req.getRequestURL().toString();
            Group group = groupService.findByName(groupName);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + groupName + " not found.");
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);

            out = resp.getWriter();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            out.println("<users>");

            for (User user : group.getUsers()) {
                // Member links append the username to the request URL, so they form a path below
                // it only when that URL ends with "/".
                RestUser10Version.encodeXmlUser(out, user, self + user.getUsername());
            }

            out.println("</users>");
        } else {
            // Reached for zero, three or more than four components, for example "/ADMIN/" shreds
            // to ["/", "ADMIN", "/"] and lands here.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Unsupported request. Retrieving Group properties not implemented.");
            return;
        }

        // Every branch that does not return assigns out before reaching this point, which lets the
        // compiler accept out without an initializer.
        out.flush();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        String contentType = req.getContentType();

        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }

        /**
         * Paths that are posted to:
         *
         * /                    Create new group from an XML body
         * /{group}/user/{any}  Add the users listed one per line in a plain text body
         */
        String[] components = shredPath(pathInfo);

        // The type must equal "text/xml" exactly, so a value carrying a parameter such as
        // "text/xml; charset=UTF-8" fails this comparison and gets 400.
        if ((components.length == 1) && (components[0].equals("/"))) {
            if (!MIME_TYPE_XML.equals(contentType)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "POST 'Content-Type: " + contentType
                    + "' not supported");
                return;
            }

            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            InputStream in = req.getInputStream();
            // parseGroup throws IOException when a group element lacks a name child, while a body
            // with no group element returns a group with a null name that the next check rejects.
            Group group = parseGroup(in);

            if ((group.getName() == null) || (group.getName().length() == 0)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "'name' required");
                return;
            }

            try {
                // An IllegalArgumentException from save is answered as a name clash with 400
                // instead of propagating.
                groupService.save(group);
            } catch (IllegalArgumentException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Duplicate name");
                return;
            }

            // Answers 201 and echoes the stored group, its link built from the request URL plus
            // the new name.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            resp.setContentType(MIME_TYPE_XML);

            PrintWriter out = resp.getWriter();
            String self = req.getRequestURL().toString();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            encodeXmlGroup(out, group, self + group.getName());

            out.flush();
        } else if (components.length == 4) {
            // Adding members takes a text/plain body listing one username per line, posted to
            // "/{group}/user/".
            if (!MIME_TYPE_PLAIN.equals(contentType)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "POST 'Content-Type: " + contentType
                    + "' not supported");
                return;
            }

            if (!components[2].equals("user")) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request.");
                return;
            }

            String groupName = components[1];
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            UserService userService = (UserService)DataFactory.getService(DataFactory.USER_SERVICE);
            String self = req.getRequestURL().toString();
            Group group = groupService.findByName(groupName);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + groupName + " not found.");
                return;
            }

            String username;
            User user;
            BufferedReader in = req.getReader();

            // Each line is used verbatim as a username, including blank lines, and a line that
            // matches no user is skipped without any error.
            while ((username = in.readLine()) != null) {
                if ((user = userService.findByUsername(username)) != null) {
                    group.addUser(user);
                }
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);

            PrintWriter out = resp.getWriter();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            out.println("<users>");

            // The response lists the group's whole membership after the additions, not only the
            // users added by this request.
            for (User member : group.getUsers()) {
                RestUser10Version.encodeXmlUser(out, member, self + member.getUsername());
            }

            out.println("</users>");
        }
    }

    /**
     * Only "/{group}" is accepted, and the body's name and description replace the stored ones, so
     * a PUT can rename the group.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        String contentType = req.getContentType();

        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        // Content type is checked before the path, so a PUT with the wrong type gets 400 whatever
        // its path.
        if (!MIME_TYPE_XML.equals(contentType)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "PUT 'Content-Type: " + contentType
                + "' not supported");
            return;
        }

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }

        String[] components = shredPath(pathInfo);

        if (components.length == 2) {
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            Group group = groupService.findByName(components[1]);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + components[1] + " not found.");
                return;
            }

            InputStream in = req.getInputStream();
            Group newGroup = parseGroup(in);
            String name = newGroup.getName();

            if ((name == null) || (name.length() == 0)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "'name' required");
                return;
            }

            // Only name and description are copied, since parseGroup reads no id or timestamps
            // from the body.
            group.setName(name);
            group.setDescription(newGroup.getDescription());

            try {
                // As in POST, an IllegalArgumentException from save becomes a 400 reply.
                groupService.save(group);
            } catch (IllegalArgumentException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Duplicate username");
                return;
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(MIME_TYPE_XML);

            PrintWriter out = resp.getWriter();
            String self = req.getRequestURL().toString();

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            // The self link is the request URL, so after renaming OLD to NEW via ".../group/OLD"
            // the href still ends in "OLD".
            encodeXmlGroup(out, group, self);

            out.flush();
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request");
        }
    }

    /**
     * Handles "/{group}", which removes the group by its id, and "/{group}/user/{username}", which
     * removes one member; both reply 200 with no body.
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        String pathInfo = req.getPathInfo();

        if (!req.isUserInRole(ROLE_ADMIN)) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authenticated user not authorized");
            return;
        }

        if (pathInfo == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request. Should at least be '/'");
            return;
        }

        String[] components = shredPath(pathInfo);

        if (components.length == 2) {
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            Group group = groupService.findByName(components[1]);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + components[1] + " not found.");
                return;
            }

            groupService.remove(group.getId());

            resp.setStatus(HttpServletResponse.SC_OK);
        } else if (components.length == 4) // remove user from group
        {
            if (!components[2].equals("user")) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request.");
                return;
            }

            String groupName = components[1];
            // The member to remove is the fourth component, for example "/ADMIN/user/u1" gives
            // "u1".
            String username = components[3];
            GroupService groupService = (GroupService)DataFactory.getService(DataFactory.GROUP_SERVICE);
            UserService userService = (UserService)DataFactory.getService(DataFactory.USER_SERVICE);
            Group group = groupService.findByName(groupName);

            if (group == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Group " + groupName + " not found.");
                return;
            }

            // Looking the user up first turns an unknown username into 404 rather than a silent
            // removal.
            User user = userService.findByUsername(username);

            if (user == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "User " + username + " not found.");
                return;
            }

            group.removeUser(user);

            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported request");
        }
    }

    /**
     * Builds a new Group holding only the name and description read from the XML body. When
     * several group elements appear, later ones overwrite the earlier values. A group without a
     * name child raises IOException, and parser setup or SAX failures are rethrown as IOException
     * with the original as cause.
     */
    private Group parseGroup(InputStream in) throws IOException {
        Group group = new Group();

        /**
         * Correct XML request:
         *
         * <?xml version="1.0" encoding="UTF-8" standalone="yes" ?> <group key="ADMINISTRATOR"> <link rel="self" type="text/xml"
         * href="http://localhost:8080/example/rest/group/ADMINISTRATOR" /> <link ref="edit"
         * href="http://localhost:8080/example/rest/group/ADMINISTRATOR" /> <id>4652daa5-858e-4053-b9e2-469222fe43f0</id>
         * <created>2008-05-01T04:42:25Z</created> <updated>2008-05-01T04:42:25Z</updated> <name>ADMINISTRATOR</name>
         * <description>Administrator group</description> </group>
         */
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        // If the parser does not support this feature, setFeature throws
        // ParserConfigurationException, which is rethrown below, so a body is never parsed without
        // the feature set.
        try {
            // reject DOCTYPE declarations to prevent external entity resolution
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(in);

            doc.getDocumentElement().normalize();

            // The search covers the whole document, so a group element is found whether or not it
            // is the root.
            NodeList listOfGroups = doc.getElementsByTagName("group");

            for (int i = 0; i < listOfGroups.getLength(); i++) {
                Node firstGroupNode = listOfGroups.item(i);

                if (firstGroupNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element firstGroupElement = (Element)firstGroupNode;

                    // @TODO parse ID

                    NodeList nl = firstGroupElement.getElementsByTagName("name");

                    // The search matches descendants at any depth and takes the first in document
                    // order. Text is trimmed, so "<name> ADMIN </name>" gives "ADMIN", and a
                    // whitespace-only name becomes "" and is rejected by the callers.
                    if (nl.getLength() > 0) {
                        Element e = (Element)nl.item(0);

                        group.setName(e.getTextContent().trim());
                    } else {
                        throw new IOException("Required element 'name' not provided.");
                    }

                    nl = firstGroupElement.getElementsByTagName("description");

                    // The description is optional and stays null when its element is absent.
                    if (nl.getLength() > 0) {
                        Element e = (Element)nl.item(0);

                        group.setDescription(e.getTextContent().trim());
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            IOException ex = new IOException("Error parsing group");

            ex.initCause(e);

            throw ex;
        } catch (SAXException e) {
            IOException ex = new IOException("Error parsing group");

            ex.initCause(e);

            throw ex;
        }

        return group;
    }

    /**
     * Example: <group key="ADMINISTRATOR"> <link rel="self" type="text/xml"
     * href="http://localhost:8080/example/rest/group/ADMINISTRATOR" /> <link ref="edit"
     * href="http://localhost:8080/example/rest/group/ADMINISTRATOR" /> <id>4652daa5-858e-4053-b9e2-469222fe43f0</id>
     * <created>2008-05-01T04:42:25Z</created> <updated>2008-05-01T04:42:25Z</updated> <name>ADMINISTRATOR</name>
     * <description>Administrator group</description> </group>
     */
    public static PrintWriter encodeXmlGroup(PrintWriter out, Group group, String self)
        throws IOException {
        // Writes one group element with no XML declaration, so callers print the declaration
        // first. The key attribute and both link hrefs are escaped here, while child elements go
        // through writeTextElement, which escapes text and writes an empty element for null.
        out.write("<group key=\"");
        out.write(escapeXmlAttribute(group.getName()));
        out.write("\">");
        out.write("<link rel=\"self\" type=\"");
        out.write(BaseRestVersion.MIME_TYPE_XML);
        out.write("\" href=\"");
        out.write(escapeXmlAttribute(self));
        out.write("\" />");
        out.write("<link ref=\"edit\" href=\"");
        out.write(escapeXmlAttribute(self));
        out.write("\" />");

        // The id element is written even when the id is null, as "<id />", unlike the optional
        // elements below.
        writeTextElement(out, "id", group.getId()); // @TODO should this be in the payload or the key?

        Date date = group.getCreated();

        if (date != null) {
            // Dates go through the shared formatter fixed to GMT, and the element is omitted
            // entirely when the date is null.
            writeTextElement(out, "created", BaseRestVersion.ISO_8601.format(date));
        }

        date = group.getUpdated();

        if (date != null) {
            writeTextElement(out, "updated", BaseRestVersion.ISO_8601.format(date));
        }

        String value = group.getName();

        if (value != null) {
            writeTextElement(out, "name", value);
        }

        value = group.getDescription();

        if (value != null) {
            writeTextElement(out, "description", value);
        }

        out.write("</group>");

        return out;
    }

    /**
     * Applies the same replacements as escapeXml but returns null for null input. For example, R&D
     * "Q" becomes R&amp;D &quot;Q&quot;, and escaping the quote matters because these values sit
     * inside double-quoted attributes.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
}
