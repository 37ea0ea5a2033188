package com.elvetix.example;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.servlet.http.HttpServlet;

/**
 * Each REST packages can have multiple versions. This allows for future evolution of their interface, while still
 * supporting older clients. This object is the base class (or to use OO-speak, SuperClass) that all of the
 * version object extends.
 *
 */

public abstract class BaseRestVersion
    extends HttpServlet {
    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_JSON = "application/json";
    public static final String MIME_TYPE_PLAIN = "text/plain";
    public static final String MIME_TYPE_XML = "text/xml";
    public static final String MIME_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";

    public static final String ROLE_ADMIN = "admin";

    /**
     * The pattern writes a literal 'Z', so output is only correct because the static block below
     * fixes the zone to GMT, e.g. 2008-05-01T04:42:25Z.
     */
    public static final SimpleDateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static final long serialVersionUID = 1;

    static {
        ISO_8601.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns the version of the Servlet. It must match one of the version that the parent Servlet has enumerated in its
     * getVersionMap method.
     *
     * @see BaseRestServlet#getVersionMap(javax.servlet.ServletConfig)
     */
    public abstract String getVersion();

    /**
     * Helper method that "shreds" a REST URI path into its component path elements. For example, "/contact/list" becomes
     * three elements "/", "contact" and "list".
     *
     * @return An array of String objects representing the path elements.
     */
    public static String[] shredPath(final String path) {
        // Examples: "/" gives ["/"], "/g" gives ["/", "g"], "/g/user/x" gives ["/", "g", "user",
        // "x"], and "/g/" gives ["/", "g", "/"]. A null or empty path gives an empty array.
        String[] components;

        if ((path == null) || (path.length() == 0)) {
            components = new String[0];
        } else {
            // String.split drops trailing empty strings, so "/g/" yields ["", "g"] and "/" yields
            // an empty array; the trailing "/" is added back below.
            components = path.split("/");

            if (path.endsWith("/")) {
                String[] target = new String[components.length + 1];

                System.arraycopy(components, 0, target, 0, components.length);

                target[components.length] = "/";
                components = target;
            }

            if (path.startsWith("/")) {
                // Replaces the empty string that split produces before a leading slash.
                components[0] = "/";
            }
        }

        return components;
    }

    /**
     * A null text writes a self-closing element such as <id />; other text is escaped. Returns out
     * so calls can be chained.
     */
    public static Writer writeTextElement(final Writer out, final String element, final String text)
        throws IOException {
        out.write("<");
        out.write(element);

        if (text == null) {
            out.write(" />");
        } else {
            out.write(">");
            out.write(escapeXml(text));
            out.write("</");
            out.write(element);
            out.write(">");
        }

        return out;
    }

    protected static String escapeXml(final String value) {
        // value must not be null; writeTextElement checks before calling. All five predefined XML
        // entities are escaped, so the result also fits inside quoted attributes.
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
