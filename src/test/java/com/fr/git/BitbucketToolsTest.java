/*
 * Runs one shared BitbucketTools against an in-process HTTP server that answers GETs from a fixed
 * map of request URI to JSON body, so each assertion follows from the canned answers. The server
 * and client are built once in @BeforeClass and used by every test until @AfterClass stops the
 * server. The handler returns 401 when the Basic header differs from admin:secret, 404 when the
 * exact URI is not in the map, and 200 otherwise. The repo list and api's branches are each split
 * over two pages, so the expected sets can only come out whole if the client follows
 * nextPageStart.
 */
package com.fr.git;

import com.fr.config.Constants;
import com.fr.git.repo.GitRepo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BitbucketToolsTest {
    private static final String SSH_API = "ssh://git@localhost:7999/dev/api.git";
    private static final String HTTP_API = "http://localhost:7990/scm/dev/api.git";
    private static final String SSH_WEB = "ssh://git@localhost:7999/dev/web.git";
    private static final String HTTP_WEB = "http://localhost:7990/scm/dev/web.git";
    private static final Map<String, String> answers = new HashMap<>();
    private static HttpServer server;
    private static String endPoint;
    private static BitbucketTools tools;

    @BeforeClass
    public static void startServer() throws IOException {
        // Keys are compared with getRequestURI().toString(), which keeps the query, so a paged
        // request must ask for exactly "?start=1" to be found.
        String base = "/rest/api/1.0/projects/DEV/repos";
        // two pages of repos and of api's branches; the repo paths use the slug, not the display name
        answers.put(base, "{\"values\":[{\"slug\":\"api\",\"name\":\"api\"}],\"isLastPage\":false,\"nextPageStart\":1}");
        answers.put(base + "?start=1", "{\"values\":[{\"slug\":\"web\",\"name\":\"Web\"}],\"isLastPage\":true}");
        answers.put(base + "/api", links(SSH_API, HTTP_API));
        answers.put(base + "/web", links(SSH_WEB, HTTP_WEB));
        answers.put(base + "/api/branches", "{\"values\":[{\"displayId\":\"master\"}],\"isLastPage\":false,\"nextPageStart\":1}");
        answers.put(base + "/api/branches?start=1", "{\"values\":[{\"displayId\":\"develop\"}],\"isLastPage\":true}");
        answers.put(base + "/web/branches", "{\"values\":[{\"displayId\":\"master\"}]}");
        String auth = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().toString());
            // Credentials are checked before the lookup, so a wrong password gets 401 even on a
            // known path.
            int status = !auth.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : body == null ? 404 : 200;
            byte[] bytes = (status == 200 ? body : "{\"errors\":[]}").getBytes(StandardCharsets.UTF_8);
            // The length given must equal the bytes written, and close() ends the exchange so the
            // client's read returns.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        endPoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/api/1.0";
        tools = new BitbucketTools(endPoint, "admin", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String links(String ssh, String http) {
        return "{\"links\":{\"clone\":[{\"name\":\"ssh\",\"href\":\"" + ssh + "\"},"
                + "{\"name\":\"http\",\"href\":\"" + http + "\"}]}}";
    }

    /**
     * Keys are getRepoName values; two repos with the same name would leave one entry.
     */
    private static Map<String, GitRepo> byName(Set<GitRepo> repos) {
        Map<String, GitRepo> byName = new HashMap<>();
        for(GitRepo repo : repos) {
            byName.put(repo.getRepoName(), repo);
        }
        return byName;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static void assertRepo(GitRepo repo, String ssh, String http, String... branches) {
        assertEquals(ssh, repo.getSshHref());
        assertEquals(http, repo.getHttpHref());
        // The array is cloned before sorting, so the repo's own branch order is untouched;
        // expected branches must therefore be given in sorted order, such as "develop", "master".
        String[] got = repo.getBranches().clone();
        Arrays.sort(got);
        assertArrayEquals(branches, got);
    }

    @Test
    public void sshOnlyKeepsSshLinksElseAllLinks() {
        assertEquals(set(SSH_API, SSH_WEB), tools.getRemoteGitUrls("DEV", true));
        assertEquals(set(SSH_API, HTTP_API, SSH_WEB, HTTP_WEB),
                tools.getRemoteGitUrls("DEV", false));
    }

    @Test
    public void listsReposWithLinkOfTypeAndBranches() {
        Map<String, GitRepo> ssh = byName(tools.getRepos("DEV"));
        // The keys are the slugs "api" and "web", not the display name "Web" from the second page.
        assertEquals(set("api", "web"), ssh.keySet());
        // Without a type, getRepos is expected to fill only the ssh href and leave http null.
        assertRepo(ssh.get("api"), SSH_API, null, "develop", "master");
        assertRepo(ssh.get("web"), SSH_WEB, null, "master");
        Map<String, GitRepo> http = byName(tools.getRepos("DEV", "http"));
        assertEquals(set("api", "web"), http.keySet());
        assertRepo(http.get("web"), null, HTTP_WEB, "master");
    }

    @Test
    public void getGitRepoFillsTheHrefOfItsType() {
        assertRepo(tools.getGitRepo("DEV", "api", "http"), null, HTTP_API, "develop", "master");
        assertRepo(tools.getGitRepo("DEV", "api", "ssh"), SSH_API, null, "develop", "master");
    }

    @Test
    public void gitHrefPrefersSshThenHttpElseNullForATypeNoLinkHas() {
        GitRepo repo = tools.getGitRepo("DEV", "web", "http");
        assertEquals(HTTP_WEB, repo.getGitHref());
        // Once both hrefs are set, getGitHref is expected to return the ssh one.
        repo.setSshHref(SSH_WEB);
        assertEquals(SSH_WEB, repo.getGitHref());
        // A type that names no clone link, such as "svn", leaves both hrefs unset.
        assertNull(tools.getGitRepo("DEV", "web", "svn").getGitHref());
    }

    @Test
    public void wrongPasswordOrUnknownProjectGivesEmptyAnswers() {
        // Every call gets 401 here, and the expected result is an empty set, not an exception.
        assertTrue(new BitbucketTools(endPoint, "admin", "wrong").getRemoteGitUrls("DEV", false).isEmpty());
        assertTrue(tools.getRepos("NOPE", "http").isEmpty());
        // A 404 project still yields a GitRepo object, only with no href.
        assertNull(tools.getGitRepo("NOPE", "api", "ssh").getGitHref());
    }

    @Test
    public void endPointWithTrailingSlashAsksTheSamePaths() {
        assertEquals(set(SSH_API, SSH_WEB), new BitbucketTools(endPoint + "/", "admin", "secret").getRemoteGitUrls("DEV", true));
    }

    @Test
    public void localClonesGoBesideTheClasspathRoot() {
        // the tests' classpath root is target/test-classes
        assertEquals(new File("target/fine-git-repos").getAbsolutePath(), Constants.LOCAL_ENV_PATH);
    }
}
