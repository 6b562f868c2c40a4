// Stand-in for the ML sky-mask server (its q_sky_mask protocol): it computes the mask from the photo's own pixels.
package mlserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * POST /q_sky_mask?cid=c[&queued=1] takes a multipart "file" JPEG. It answers with the mask (an 8-bit
 * grey PNG of the photo's size, 255 = sky) or, when queued, with a status JSON; the mask is then
 * served at GET /q_sky_mask/taskId/fileId after queuedPolls more status replies. A photo that is no
 * image gets status "failed". POST /q_sky_mask/taskId/fileId/done releases the job.
 * Run: java -cp target/classes mlserver.SkyMaskServer [port] [queuedPolls]
 */
public class SkyMaskServer {
    /** Status replies to polls before the mask; with more than 0, every upload is queued. */
    public volatile int queuedPolls;
    /** The processing time reported to queued clients, in ms. */
    public volatile long processingTimeMs = 1000;
    /** Each request as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Serves the sky-mask protocol on the loopback address and routes each request by its number
     * of path segments and its method. An upload takes the photo out of the multipart body,
     * numbers the job from a shared counter and reads the photo as an image. It builds the mask at
     * once and stores it in the jobs map under "taskId/fileId", with the queuedPolls value at that
     * moment as its count of polls left. A poll lowers that count and answers "processing" until
     * the count is zero, then returns the mask. A "done" request with any method drops the job.
     * The requests list records every call, including unknown paths answered with 404.
     */
    private final HttpServer server;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private int jobCount;

    private static class Job {
        byte[] mask;
        int pollsLeft;
    }

    public SkyMaskServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/q_sky_mask", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SkyMaskServer server = new SkyMaskServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 1) server.queuedPolls = Integer.parseInt(args[1]);
        System.out.println("ML stand-in at http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] parts = path.split("/");
        try {
            if (parts.length == 2 && ex.getRequestMethod().equals("POST")) {
                upload(ex, body, query != null && query.contains("queued=1"));
            } else if (parts.length == 4 && ex.getRequestMethod().equals("GET")) {
                poll(ex, parts[2] + "/" + parts[3]);
            } else if (parts.length == 5 && parts[4].equals("done")) {
                jobs.remove(parts[2] + "/" + parts[3]);
                reply(ex, 200, "text/plain", new byte[0]);
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, byte[] body, boolean queued) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] photo = type == null ? null : filePart(body, type.substring(type.indexOf("boundary=") + 9));
        String taskId;
        synchronized (this) {
            taskId = "t" + ++jobCount;
        }
        String fileId = "f" + jobCount;
        ex.getResponseHeaders().add("X-Task-ID", taskId);
        ex.getResponseHeaders().add("X-File-ID", fileId);
        long start = System.currentTimeMillis();
        BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            reply(ex, 200, "application/json", status("failed", taskId, fileId));
            return;
        }
        Job job = new Job();
        job.mask = mask(image);
        job.pollsLeft = queuedPolls;
        jobs.put(taskId + "/" + fileId, job);
        if (queued || queuedPolls > 0) {
            reply(ex, 200, "application/json", status("queued", taskId, fileId));
            return;
        }
        ex.getResponseHeaders().add("X-Task-Processing-Time", Long.toString(System.currentTimeMillis() - start));
        reply(ex, 200, "image/png", job.mask);
    }

    private void poll(HttpExchange ex, String key) throws IOException {
        Job job = jobs.get(key);
        if (job == null) {
            reply(ex, 404, "text/plain", new byte[0]);
        } else if (job.pollsLeft > 0) {
            job.pollsLeft--;
            String[] ids = key.split("/");
            reply(ex, 200, "application/json", status("processing", ids[0], ids[1]));
        } else {
            reply(ex, 200, "image/png", job.mask);
        }
    }

    private byte[] status(String status, String taskId, String fileId) {
        String error = status.equals("failed") ? ",\"errorCode\":\"bad_image\"" : "";
        return ("{\"status\":\"" + status + "\",\"processingTime\":" + processingTimeMs + ",\"taskId\":\"" + taskId
            + "\",\"fileId\":\"" + fileId + "\"" + error + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Sky is what a column shows from its top down while the pixels stay bright and bluish; the first
     * other pixel ends the sky in that column.
     */
    static byte[] mask(BufferedImage image) throws IOException {
        BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                if (b < r + 20 || b < g || r + g + b < 300) break;
                mask.getRaster().setSample(x, y, 0, 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
            if (next < 0) return null;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"file\"")) return Arrays.copyOfRange(body, headEnd + 4, next - 2);
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
