/*
 * Runs a small HTTP server on port 1337 that stores machine status reports and shows the stored
 * report for one host as an HTML page. A request to any path outside /admin goes to Handler, which
 * parses the body as a JSON object and writes each top-level entry as a "key:value" line into a
 * text file named after the report's Hostname. A request under /admin goes to AdminHandler, which
 * reads the file localhost.localdomain.txt and cuts it apart by searching for fixed labels in a
 * fixed order. The only state the two share is that file on disk. A report with that hostname must
 * be posted before /admin returns anything but 404, and the key order of the posted JSON decides
 * whether the page can be built.
 */
package zalneVia.testServer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/**
 * Holds both handlers as static nested classes, so main can create them without an instance of
 * Main.
 */
public class Main {

    /**
     * Builds the page by slicing one string. After each field is copied, str is cut so that it
     * starts at the next label, and the next indexOf then finds that field's own label rather than
     * an earlier one with the same name. Sections must come in the order Hostname, CPU, RAM, route
     * table, disks, containers, images, NGINX. A missing label makes indexOf return -1, and for
     * most slices substring then throws StringIndexOutOfBoundsException before any response
     * headers are sent.
     */
    public static class AdminHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {

            // no-cache makes clients revalidate, so each visit shows the latest stored report
            // instead of a cached page.
            t.getResponseHeaders().add("cache-control", "no-cache");
            System.out.println("Received a GET request!!!");

            String page = "<html><head></head><body>";

            String str = "";
            // Always reads the report for localhost.localdomain from the working directory,
            // whoever makes the request; Handler writes its files to the same directory.
            try (BufferedReader br = new BufferedReader(new FileReader("localhost.localdomain.txt"))) {
                String strCurrentLine;

                while ((strCurrentLine = br.readLine()) != null) {
                    // readLine strips line ends, so they are put back here; the CPU slice below
                    // ends at the first newline after its label.
                    str += strCurrentLine + "\n";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A missing or unreadable report is answered with 404 and length -1, meaning no
                // body, and the handler stops before any parsing.
                t.sendResponseHeaders(404, -1);
                t.close();
                return;
            }
            // the stored report comes from clients, so escape it before it goes into the page
            str = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // The escaping above replaces & first, so the &lt; and &gt; it adds are not turned
            // into &amp;lt;. None of the labels searched below contain these three characters, so
            // escaping does not move them.
            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "Hostname";
            page += "<br>";
            // Drops everything up to and including the first colon, the separator after the first
            // key in the file. "Hostname:web1\nCPU Usage,%:12.5\n..." becomes "web1\nCPU
            // Usage,%:12.5\n...".
            str = str.substring(str.indexOf(":") + 1, str.length());
            // Each value is indented with 55 non-breaking space entities, because ordinary spaces
            // would collapse in HTML.
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            // Everything before "CPU" is taken as the host name, including its trailing newline,
            // which the browser renders as a space.
            String tmp = str.substring(0, str.indexOf("CPU"));
            str = str.substring(str.indexOf("CPU"), str.length());
            page += tmp;
            page += "<br>";
            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "CPU Usage";
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            // 12 is the length of "CPU Usage,%:", so the slice starts at the value. In the example
            // above cpuStart points at "12.5" and cpuEnd at the newline after it, giving "12.5".
            int cpuStart = str.indexOf("CPU Usage,%:") + 12;
            int cpuEnd = str.indexOf("\n", cpuStart);
            tmp = str.substring(cpuStart, cpuEnd);
            // The RAM value is expected as a nested object printed as {Total=..., Used=...,
            // Free=...}. Each of its fields is cut between its label and the next comma or closing
            // brace.
            str = str.substring(str.indexOf("RAM"), str.length());
            page += tmp;
            page += "%";
            page += "<br>";
            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "RAM Info";
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            page += "total=";
            // 6 skips "Total=", and the end is the first comma in str, which after the cut above
            // is the one after the total. "RAM Info:{Total=8G, Used=3G, Free=5G}" gives "8G".
            tmp = str.substring(str.indexOf("Total=") + 6, str.indexOf(","));
            // Removing everything through the first ", " leaves "Used=3G, Free=5G}", so the next
            // searches see only the remaining fields.
            str = str.substring(str.indexOf(", ") + 2, str.length());
            page += tmp;
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            page += "used=";
            tmp = str.substring(str.indexOf("Used=") + 5, str.indexOf(","));
            str = str.substring(str.indexOf(", ") + 2, str.length());
            page += tmp;
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            page += "free=";
            tmp = str.substring(str.indexOf("Free=") + 5, str.indexOf("}"));
            // Skips past the first "} " so that str moves on to the route table section.
            str = str.substring(str.indexOf("} ") + 2, str.length());
            page += tmp;
            page += "<br>";
            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "Route Table Info";
            page += "<br>";
            // Lists are printed as [{...}, {...}]. The loop runs until the character it checks is
            // ']': first the character at the current position, then the one just after each
            // entry's closing brace.
            char next_ch = str.charAt(0);

            while (next_ch != ']') {
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Destination"), str.indexOf(", Gateway"));
                str = str.substring(str.indexOf("Gateway"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Gateway"), str.indexOf(", Genmask"));
                str = str.substring(str.indexOf("Genmask"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Genmask"), str.indexOf(", Flags"));
                str = str.substring(str.indexOf("Flags"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Flags"), str.indexOf(", Metric"));
                str = str.substring(str.indexOf("Metric"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Metric"), str.indexOf(", Ref"));
                str = str.substring(str.indexOf("Ref"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Ref"), str.indexOf(", Use"));
                str = str.substring(str.indexOf("Use"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Use"), str.indexOf(", Iface"));
                str = str.substring(str.indexOf("Iface"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Iface"), str.indexOf("}"));
                // str now starts at the entry's closing brace, so index 1 is either ',' before
                // another entry or ']' ending the list.
                str = str.substring(str.indexOf("}"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                page += "-----------------------------------------------------";
                page += "<br>";
                next_ch = str.charAt(1);
            }

            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "Disk Info";
            page += "<br>";
            // If the route loop ran, str starts at a closing brace here, so this check passes and
            // at least one disk entry is read. If it did not run, index 0 is already ']' and disks
            // are skipped too.
            next_ch = str.charAt(0);
            while (next_ch != ']') {
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                // Disk entries are cut the same way, in the order Filesystem, Size, Used,
                // Available, Use%, Mounted on.
                tmp = str.substring(str.indexOf("Filesystem"), str.indexOf(", Size"));
                str = str.substring(str.indexOf("Size"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Size"), str.indexOf(", Used"));
                str = str.substring(str.indexOf("Used"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Used"), str.indexOf(", Available"));
                str = str.substring(str.indexOf("Available"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Available"), str.indexOf(", Use%"));
                str = str.substring(str.indexOf("Use%"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Use%"), str.indexOf(", Mounted on"));
                str = str.substring(str.indexOf("Mounted on"), str.length());
                page += tmp;
                page += "<br>";

                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Mounted on"), str.indexOf("}"));
                str = str.substring(str.indexOf("}"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                page += "-----------------------------------------------------";
                page += "<br>";
                next_ch = str.charAt(1);
            }

            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "Docker Containers";
            page += "<br>";
            // 18 is the length of "Docker Containers:". When the value is a list, str then starts
            // at its opening bracket, so index 1 is ']' only for an empty list "[]".
            str = str.substring(str.indexOf("Docker Containers:") + 18, str.length());
            next_ch = str.charAt(1);
            while (next_ch != ']') {
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                // Container fields are read in the order Container, Image, Command, Created,
                // Status, Ports, Name.
                tmp = str.substring(str.indexOf("Container"), str.indexOf(", Image"));
                str = str.substring(str.indexOf("Image"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Image"), str.indexOf(", Command"));
                str = str.substring(str.indexOf("Command"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Command"), str.indexOf(", Created"));
                str = str.substring(str.indexOf("Created"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Created"), str.indexOf(", Status"));
                str = str.substring(str.indexOf("Status"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Status"), str.indexOf(", Ports"));
                str = str.substring(str.indexOf("Ports"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Ports"), str.indexOf(", Name"));
                str = str.substring(str.indexOf("Name"), str.length());
                page += tmp;
                page += "<br>";

                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Name"), str.indexOf("}"));
                str = str.substring(str.indexOf("}"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                page += "-----------------------------------------------------";
                page += "<br>";
                next_ch = str.charAt(1);
            }

            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "Docker Images";
            page += "<br>";
            // 14 is the length of "Docker Images:"; the same empty-list check on index 1 follows.
            str = str.substring(str.indexOf("Docker Images:") + 14, str.length());
            next_ch = str.charAt(1);
            while (next_ch != ']') {
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Repository"), str.indexOf(", Tag"));
                str = str.substring(str.indexOf("Tag"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Tag"), str.indexOf(", Image ID"));
                // Cuts at "Image" rather than "Image ID", which still leaves str starting at
                // "Image ID" for the next slice.
                str = str.substring(str.indexOf("Image"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Image ID"), str.indexOf(", Created"));
                str = str.substring(str.indexOf("Created"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Created"), str.indexOf(", Size"));
                str = str.substring(str.indexOf("Size"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                tmp = str.substring(str.indexOf("Size"), str.indexOf("}"));
                str = str.substring(str.indexOf("}"), str.length());
                page += tmp;
                page += "<br>";
                for (int i = 0; i < 55; i++)
                    page += "&nbsp";
                page += "-----------------------------------------------------";
                page += "<br>";
                next_ch = str.charAt(1);
            }

            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "NGINX Info";
            page += "<br>";
            // Jumps to the NGINX object. Its three fields, Status, Process and Sites, are read
            // once, not in a loop. Because str has been cut past every container entry, the
            // "Status" found here is the NGINX one.
            str = str.substring(str.indexOf("NGINX Info:{"), str.length());

            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            tmp = str.substring(str.indexOf("Status"), str.indexOf(", Process"));
            str = str.substring(str.indexOf("Process"), str.length());
            page += tmp;
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            tmp = str.substring(str.indexOf("Process"), str.indexOf(", Sites"));
            str = str.substring(str.indexOf("Sites"), str.length());
            page += tmp;
            page += "<br>";
            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            tmp = str.substring(str.indexOf("Sites"), str.indexOf("}"));
            str = str.substring(str.indexOf("}"), str.length());
            page += tmp;
            page += "<br>";

            for (int i = 0; i < 55; i++)
                page += "&nbsp";
            page += "-----------------------------------------------------";
            page += "<br>";
            page += "----------------------------------------------------------------------------------------------";
            page += "<br>";
            page += "</body>";
            page += "</html>";

            // Length 0 selects chunked transfer, so the page can be sent without first counting
            // its bytes; closing the stream ends the body.
            t.sendResponseHeaders(200, 0);
            OutputStream os = t.getResponseBody();
            os.write(page.getBytes());
            os.close();
            t.close();
        }
    }

    /**
     * Accepts any request method on every path not handled by /admin, logs the method and headers,
     * and stores the JSON body as a report file.
     */
    public static class Handler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {

            t.getResponseHeaders().add("cache-control", "no-cache");
            System.out.println("*******************************");
            System.out.println("Received a request!");

            System.out.println("Method: " + t.getRequestMethod());

            System.out.println("Headers: ");
            Headers requestHeaders = t.getRequestHeaders();

            // Each header name is printed followed by its list of values, for example
            // Host[localhost:1337].
            for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
                System.out.print(header.getKey());
                System.out.println(header.getValue());
            }

            InputStream is = t.getRequestBody();

            ObjectMapper mapper = new ObjectMapper();
            // Jackson reads a JSON object into a LinkedHashMap, which keeps the key order of the
            // request body. That order becomes the line order of the file and must match what
            // AdminHandler expects. A body that is not a JSON object makes readValue throw before
            // any response is sent.
            Map<String, Object> jsonMap = mapper.readValue(is, Map.class);

            // keep only the last path element so the client cannot choose a directory
            String name = new File(String.valueOf(jsonMap.get("Hostname"))).getName() + ".txt";
            // Creates or truncates the file in the working directory, so a new report for the same
            // host replaces the old one. Hostname "localhost.localdomain" writes the file /admin
            // shows; a missing Hostname gives String.valueOf(null), that is "null", and so
            // null.txt.
            PrintWriter writer = new PrintWriter(name, "UTF-8");
            // Values are written with toString, so nested objects appear as {key=value, ...} and
            // arrays as [..., ...]. These braces, brackets, '=' and ", " are what AdminHandler
            // searches for.
            jsonMap.forEach((key, value) -> writer.println(key + ":" + value));

            jsonMap.forEach((key, value) -> System.out.println(key + ":" + value));
            // Closing flushes the buffered lines; until then the file may be incomplete for a
            // reader.
            writer.close();

            // Length 0 starts a chunked body, but none is written; closing the exchange ends it
            // empty.
            t.sendResponseHeaders(200, 0);
            t.close();
        }
    }

    /**
     * Starts the server and returns; the server keeps running on its own thread.
     */
    public static void main(String[] args) throws IOException {

        // Listens on all interfaces at port 1337. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(1337), 0);
        System.out.println("hello");

        // HttpServer picks the context with the longest matching path prefix, so /admin and paths
        // below it go to AdminHandler and everything else goes to Handler.
        server.createContext("/", new Handler());
        server.createContext("/admin", new AdminHandler());

        // With the default, requests run one at a time on the thread started by start(). A report
        // write and an /admin read therefore never overlap, but one slow request delays all the
        // others.
        server.setExecutor(null); // creates a default executor
        server.start();
    }
}
