package app.velnefen.link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The {@code link:} section of a settings file: where to connect and which
 * projects to pull, with tokens that can arrive through an environment
 * variable.
 */
public final class LinkSettings {

    public static final String DOMAIN = "mcjava";

    public static final int MAX_ALIAS = 48;

    public final String server;
    public final String token;
    public final List<Project> projects;
    public final List<String> problems;

    /**
     * @param alias names the downloaded file
     */
    public record Project(String id, String alias, String token) {

        public String fileName() {
            return alias + ".jar";
        }
    }

    private LinkSettings(String server, String token, List<Project> projects, List<String> problems) {
        this.server = server;
        this.token = token;
        this.projects = List.copyOf(projects);
        this.problems = List.copyOf(problems);
    }

    public static LinkSettings none() {
        return new LinkSettings("", "", List.of(), List.of());
    }

    public boolean configured() {
        return !server.isEmpty() && !projects.isEmpty();
    }

    public Project project(String alias) {
        // Lowercased because stored aliases are lowercase, as readProject requires.
        String wanted = alias == null ? "" : alias.toLowerCase(Locale.ROOT);
        for (Project p : projects) {
            if (p.alias().equals(wanted)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Reads the {@code link:} values and resolves any token that points at an
     * environment variable. A literal is taken as written.
     */
    public static LinkSettings read(String server, String token, List<Map<String, String>> projects, UnaryOperator<String> env) {
        List<String> problems = new ArrayList<>();
        String resolvedServer = normalizeServer(trim(server), problems);
        String resolvedToken = resolve(trim(token), "link.token", env, problems);

        List<Project> found = new ArrayList<>();
        Set<String> aliases = new LinkedHashSet<>();
        List<Map<String, String>> entries = projects == null ? List.of() : projects;
        for (int i = 0; i < entries.size(); i++) {
            // Aliases from earlier entries are passed in, so a duplicate is reported against the
            // later entry.
            Project p = readProject(entries.get(i), i, resolvedToken, aliases, env, problems);
            if (p != null) {
                found.add(p);
                aliases.add(p.alias());
            }
        }
        // This message is only added when nothing else went wrong, so it does not hide the real
        // reason the list is empty.
        if (!resolvedServer.isEmpty() && found.isEmpty() && problems.isEmpty()) {
            problems.add("link.server is set but link.projects is empty, so there is nothing to pull");
        }
        return new LinkSettings(resolvedServer, resolvedToken, found, problems);
    }

    /** A malformed entry is dropped rather than emptying the list around it. */
    private static Project readProject(Map<String, String> entry, int index, String fallbackToken, Set<String> taken, UnaryOperator<String> env, List<String> problems) {
        String where = "link.projects[" + index + "]";
        String id = trim(entry == null ? null : entry.get("id"));
        if (id.isEmpty()) {
            problems.add(where + " has no id: copy it from the project's address in the panel");
            return null;
        }
        // An id may hold only letters, digits and . _ ~ -, 1 to 128 characters.
        if (!id.matches("[A-Za-z0-9._~-]{1,128}")) {
            problems.add(where + ": \"" + id + "\" is not a project id");
            return null;
        }

        // The alias is lowercased before checking, so "Foo" and "foo" clash.
        String alias = trim(entry.get("alias")).toLowerCase(Locale.ROOT);
        if (alias.isEmpty()) {
            alias = id.toLowerCase(Locale.ROOT);
        }
        // 48 characters at most, matching MAX_ALIAS. An alias derived from an id that starts with
        // ".", "~", "-" or "_" is rejected here.
        if (!alias.matches("[a-z0-9][a-z0-9_-]{0,47}")) {
            problems.add(where + ": alias \"" + alias + "\" must be letters, digits, - and _, at most "
                    + MAX_ALIAS + " characters, because it names a file");
            return null;
        }
        if (taken.contains(alias)) {
            problems.add(where + ": another project is already called \"" + alias
                    + "\", and both would be pulled into the same file");
            return null;
        }

        String own = trim(entry.get("token"));
        // A project's own token, possibly from an environment variable, overrides link.token. An
        // empty own token falls back to link.token.
        String token = own.isEmpty() ? fallbackToken : resolve(own, where + ".token", env, problems);
        if (token.isEmpty()) {
            problems.add(where + " (" + alias + ") has no token: set link.token, or a token of its own");
            return null;
        }
        return new Project(id, alias, token);
    }

    /**
     * A {@code ${VAR}} is replaced by the environment at read time; anything
     * else is returned unchanged.
     */
    private static String resolve(String value, String where, UnaryOperator<String> env, List<String> problems) {
        // Only a whole-value ${NAME} is replaced; "a${X}" is kept literally.
        if (!value.startsWith("${") || !value.endsWith("}")) {
            return value;
        }
        String name = value.substring(2, value.length() - 1).trim();
        String found = name.isEmpty() || env == null ? null : env.apply(name);
        if (found == null || found.isBlank()) {
            problems.add(where + " reads ${" + name + "}, which is not set in this server's environment");
            // An unset or blank variable is reported and yields an empty token, which readProject
            // then rejects.
            return "";
        }
        return found.trim();
    }

    /**
     * Checks the server address the token will be sent to. Accepted forms:
     *
     * <ul>
     *   <li>{@code https://...} with a host and no user info</li>
     *   <li>{@code http://localhost}, {@code http://127.0.0.1} or
     *       {@code http://[::1]}, optionally with a port — the panel running
     *       on this machine</li>
     * </ul>
     */
    public static String normalizeServer(String value, List<String> problems) {
        if (value.isEmpty()) {
            return "";
        }
        // Only one trailing slash is removed.
        String v = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        String lower = v.toLowerCase(Locale.ROOT);
        // The scheme is checked case-insensitively, but the address is returned with its original
        // case.
        boolean https = lower.startsWith("https://");
        if (!https && !lower.startsWith("http://")) {
            problems.add("link.server must start with https:// (got \"" + value + "\")");
            return "";
        }
        URI uri;
        try {
            uri = new URI(v);
        } catch (URISyntaxException bad) {
            problems.add("link.server is not an address (" + bad.getMessage() + ")");
            return "";
        }
        if (uri.getRawUserInfo() != null) {
            problems.add("link.server must not carry a name before an @ (got \"" + value + "\")");
            return "";
        }
        // For an IPv6 literal, URI.getHost keeps the brackets, so "[::1]" is the form compared
        // below.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) {
            problems.add("link.server has no host (got \"" + value + "\")");
            return "";
        }
        if (!https) {
            // Plain HTTP is only acceptable where there is no network for
            // the token to cross: the panel on the same machine.
            if (!host.equals("localhost") && !host.equals("127.0.0.1") && !host.equals("[::1]")) {
                problems.add("link.server is plain http to " + host
                        + ", which would put the token on the wire in the clear: use https://, or run the panel on this machine");
                return "";
            }
        }
        return v;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
