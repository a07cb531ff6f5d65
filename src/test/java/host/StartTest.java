/*
 * Starts the host's Jetty server with the seed data and calls the sync job's REST endpoints as
 * different users. A non-admin gets 403, a wrong password gets 401 and a GET on runnow gets 405.
 * The admin's POST answers processing, and polling jobcheck must end with a reply that names the
 * pool target group.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class StartTest {
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void seededAdminRunsTheSyncJobAndReadsItsResultWhileOthersAreRefused() throws Exception {
        // Port 0 asks for a free port, and the URL below comes from the host's properties rather
        // than a fixed port.
        Server server = Start.serve(0, "stubs/seed.json");
        try {
            String base = Host.get().properties.getBaseUrl(null) + "/rest/ium/1.0/sjob";
            assertEquals(403, send("POST", base + "/runnow", "alice:alice").statusCode());
            assertEquals(401, send("POST", base + "/runnow", "admin:wrong").statusCode());
            // A followed link (GET) starts nothing.
            assertEquals(405, send("GET", base + "/runnow", "admin:admin").statusCode());

            HttpResponse<String> run = send("POST", base + "/runnow", "admin:admin");
            assertEquals(200, run.statusCode());
            assertTrue(run.body().contains("processing"), run.body());
            HttpResponse<String> check = send("GET", base + "/jobcheck", "admin:admin");
            // Polls at most 100 times, 100 ms apart (about ten seconds), and stops once the reply
            // no longer mentions processing.
            for (int i = 0; i < 100 && check.body().contains("processing"); i++) {
                Thread.sleep(100);
                check = send("GET", base + "/jobcheck", "admin:admin");
            }
            assertEquals(200, check.statusCode(), check.body());
            assertTrue(check.body().contains("\"targetGroup\":\"ium-jira-pool\""), check.body());
            // bob is in the source group "staff" without Jira access, so the sync copied him into the pool.
            assertTrue(Host.get().jira.isUserInGroup("bob", "ium-jira-pool"));
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the server running for
            // later tests.
            server.stop();
        }
    }

    private HttpResponse<String> send(String method, String url, String credentials) throws Exception {
        String basic = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        // Credentials go as user:password in Basic auth. X-Atlassian-Token no-check is the header
        // Atlassian XSRF checks accept in place of a token, and every request, POST included, has
        // an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Basic " + basic)
                .header("X-Atlassian-Token", "no-check").method(method, HttpRequest.BodyPublishers.noBody()).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
