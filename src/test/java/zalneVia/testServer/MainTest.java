/*
 * Exercises the report server end to end over HTTP. It starts the server once through its entry
 * point, then posts JSON system reports to the root path and reads the admin page. One test checks
 * that the stored file is named after only the last path element of the Hostname and holds one
 * key:value line per top-level field. The other checks that the admin page returns 404 once the
 * localhost.localdomain report is deleted, and that it later shows every section with HTML
 * escaped. Both tests share the server, port 1337 and the working directory.
 */
package zalneVia.testServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MainTest {

    /**
     * One client is reused by every request, so all tests talk to the same server instance.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void start() throws Exception {
        // The tests can only run if main returns while the server keeps listening, because a
        // blocking main would never finish this setup.
        Main.main(new String[0]);
    }

    /**
     * The send is synchronous and the body is read as a string. Any I/O failure is thrown and
     * fails the calling test.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> admin() throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:1337/admin")).GET());
    }

    /**
     * Only the status code is returned, since the intake tests never inspect the response body.
     */
    private static int post(String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:1337/"))
                .POST(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    @Test
    public void intakeStoresReportUnderLastPathElementOfHostname() throws Exception {
        // Deleting first ensures the read below can only see what this post wrote.
        Files.deleteIfExists(Path.of("evil.txt"));
        assertEquals(200, post("{\"Hostname\":\"../x/evil\",\"CPU Usage,%\":\"12.34\","
                + "\"RAM Info\":{\"Total\":\"8G\",\"Used\":\"3G\",\"Free\":\"5G\"}}"));

        // Keys and values are joined with a colon, and the comma inside "CPU Usage,%" is kept. The
        // nested RAM object is written in map form, for example {Total=8G, Used=3G, Free=5G}.
        assertEquals(List.of("Hostname:../x/evil", "CPU Usage,%:12.34", "RAM Info:{Total=8G, Used=3G, Free=5G}"),
                Files.readAllLines(Path.of("evil.txt")));
        // "../x/evil" becomes plain evil.txt in the working directory, and nothing is written
        // above it.
        assertFalse(Files.exists(Path.of("../x/evil.txt")));
    }

    @Test
    public void adminPageShowsEverySectionOfStoredReportEscaped() throws Exception {
        Files.deleteIfExists(Path.of("localhost.localdomain.txt"));
        assertEquals(404, admin().statusCode());

        String report = "{\"Hostname\":\"localhost.localdomain\",\"CPU Usage,%\":\"42.17\","
                + "\"RAM Info\":{\"Total\":\"16G\",\"Used\":\"6G\",\"Free\":\"10G\"},"
                + "\"Route Table Info\":["
                + "{\"Destination\":\"0.0.0.0\",\"Gateway\":\"10.0.0.1\",\"Genmask\":\"0.0.0.0\",\"Flags\":\"UG\","
                + "\"Metric\":\"100\",\"Ref\":\"0\",\"Use\":\"0\",\"Iface\":\"eth0\"},"
                + "{\"Destination\":\"10.0.0.0\",\"Gateway\":\"0.0.0.0\",\"Genmask\":\"255.255.255.0\",\"Flags\":\"U\","
                + "\"Metric\":\"101\",\"Ref\":\"1\",\"Use\":\"2\",\"Iface\":\"eth1\"}],"
                + "\"Disk Info\":["
                + "{\"Filesystem\":\"/dev/sda1\",\"Size\":\"50G\",\"Used\":\"20G\",\"Available\":\"30G\",\"Use%\":\"40%\",\"Mounted on\":\"/\"},"
                + "{\"Filesystem\":\"/dev/sdb1\",\"Size\":\"99G\",\"Used\":\"9G\",\"Available\":\"90G\",\"Use%\":\"9%\",\"Mounted on\":\"/data\"}],"
                + "\"Docker Containers\":[{\"Container ID\":\"c0ffee\",\"Image\":\"nginx:latest\",\"Command\":\"nginx -g daemon off;\","
                + "\"Created\":\"2 days ago\",\"Status\":\"Up 2 days\",\"Ports\":\"80/tcp\",\"Names\":\"<b>web</b>\"}],"
                + "\"Docker Images\":["
                + "{\"Repository\":\"nginx\",\"Tag\":\"latest\",\"Image ID\":\"abc123\",\"Created\":\"3 weeks ago\",\"Size\":\"187MB\"},"
                + "{\"Repository\":\"redis\",\"Tag\":\"7\",\"Image ID\":\"def456\",\"Created\":\"1 month ago\",\"Size\":\"117MB\"}],"
                + "\"NGINX Info\":{\"Status\":\"active\",\"Process\":\"4 workers\",\"Sites\":\"default\"}}";
        // The regex empties each Docker array, so "Docker Images":[{...},{...}] becomes "Docker
        // Images":[]. [^]]* stops at the first ']', which works because these arrays contain no
        // brackets.
        assertEquals(200, post(report.replaceAll("(Docker \\w+\":)\\[[^]]*]", "$1[]")));
        HttpResponse<String> empty = admin();
        assertTrue(empty.body().contains("Sites=default"));
        // With both Docker lists empty, no image rows are rendered, but the other sections, such
        // as NGINX, still appear.
        assertFalse(empty.body().contains("Image ID"));

        assertEquals(200, post(report));
        HttpResponse<String> page = admin();
        assertEquals(200, page.statusCode());
        // The trailing '<' in "Flags=U<" and "Mounted on=/<" pins the exact values U and /, so UG
        // and /data cannot satisfy them.
        for (String shown : List.of("localhost.localdomain", "42.17%", "total=16G", "used=6G", "free=10G",
                "Destination=0.0.0.0", "Gateway=10.0.0.1", "Genmask=0.0.0.0", "Flags=UG", "Metric=100", "Ref=0", "Use=0", "Iface=eth0",
                "Destination=10.0.0.0", "Genmask=255.255.255.0", "Flags=U<", "Metric=101", "Ref=1", "Use=2", "Iface=eth1",
                "Filesystem=/dev/sda1", "Size=50G", "Used=20G", "Available=30G", "Use%=40%", "Mounted on=/<",
                "Filesystem=/dev/sdb1", "Size=99G", "Used=9G", "Available=90G", "Use%=9%", "Mounted on=/data",
                "Container ID=c0ffee", "Image=nginx:latest", "Command=nginx -g daemon off;", "Created=2 days ago",
                "Status=Up 2 days", "Ports=80/tcp", "Names=&lt;b&gt;web&lt;/b&gt;",
                "Repository=nginx", "Tag=latest", "Image ID=abc123", "Created=3 weeks ago", "Size=187MB",
                "Repository=redis", "Tag=7", "Image ID=def456", "Created=1 month ago", "Size=117MB",
                "Status=active", "Process=4 workers", "Sites=default")) {
            // The missing string is passed as the failure message.
            assertTrue(page.body().contains(shown), shown);
        }
        // The container name must appear only in its escaped form, so no raw tag reaches the page.
        assertFalse(page.body().contains("<b>"));
    }
}
