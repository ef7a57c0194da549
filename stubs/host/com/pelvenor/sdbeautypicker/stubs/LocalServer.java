/*
 * Stand-in for the app's servers, which can't be had here: one small HTTP server on this machine.
 * It answers the Stable Diffusion WebUI API paths the app posts to (.../sdapi/v1/txt2img and
 * .../img2img: a PNG of the asked width x height, coloured from the prompt, and the seed used),
 * the online gallery (picture/number.txt and "picker (N).png") and the backup-link file
 * (info/aibeautylink2.txt). It reads the request line itself, because the app asks for
 * "picker (N).png" with the space unencoded.
 */
package com.pelvenor.sdbeautypicker.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LocalServer {
    /** Count served as picture/number.txt; it fits every gallery set ImageAdapter holds. */
    public static final int GALLERY_COUNT = 12;

    private final ServerSocket serverSocket;
    /** Body of info/aibeautylink2.txt: the backup link, then the web link, one a line. */
    public volatile String backupLinks = "";
    /** The body of the last SD API request, for a look at what the app sent. */
    public volatile String lastSdRequest;

    public LocalServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "local-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The address to put before a path, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> handle(socket), "local-server-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String requestLine = readLine(in);
            // Only Content-Length is honoured here. A body sent with chunked transfer encoding is
            // left unread and treated as empty, and each connection is closed after one answer,
            // unlike a full HTTP/1.1 server.
            int contentLength = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[contentLength];
            in.readFully(body);
            // "GET /picture/picker (3).png HTTP/1.1": the path runs to the last space
            String path = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            respond(s.getOutputStream(), path, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // the client went away; nothing to answer
        }
    }

    private void respond(OutputStream out, String path, String body) throws IOException {
        Matcher picture = Pattern.compile("/picture/picker(?: |%20)\\((\\d+)\\)\\.png$").matcher(path);
        // txt2img and img2img get the same answer here. Any input image in an img2img body is
        // ignored, whereas the WebUI API starts from it.
        if (path.endsWith("/sdapi/v1/txt2img") || path.endsWith("/sdapi/v1/img2img")) {
            lastSdRequest = body;
            send(out, 200, "application/json", sdAnswer(body).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/picture/number.txt")) {
            send(out, 200, "text/plain", String.valueOf(GALLERY_COUNT).getBytes(StandardCharsets.UTF_8));
        } else if (picture.find()) {
            int n = Integer.parseInt(picture.group(1));
            send(out, 200, "image/png", png(96, 160, 0xFF000000 | (n * 0x3D1F47 & 0xFFFFFF)));
        } else if (path.endsWith("/info/aibeautylink2.txt")) {
            send(out, 200, "text/plain", backupLinks.getBytes(StandardCharsets.UTF_8));
        } else {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {"images":[base64 PNG of width x height], "info":"{\"seed\": N}"} computed from the request. */
    static String sdAnswer(String request) {
        int width = (int) numberField(request, "width", 512);
        int height = (int) numberField(request, "height", 512);
        long seed = numberField(request, "seed", -1);
        if (seed == -1) {
            seed = new Random().nextInt(Integer.MAX_VALUE);
        }
        Matcher prompt = Pattern.compile("\"prompt\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(request);
        // Unlike the WebUI, which renders the prompt, the picture is one flat colour: the prompt's
        // hashCode XOR the seed. Equal prompt and seed therefore give equal pictures.
        int colour = 0xFF000000 | ((prompt.find() ? prompt.group(1).hashCode() : 0) ^ (int) seed) & 0xFFFFFF;
        String image = Base64.getEncoder().encodeToString(png(width, height, colour));
        // The info string carries only the seed, where the WebUI puts many more generation fields
        // in it.
        return "{\"images\":[\"" + image + "\"],\"info\":\"{\\\"seed\\\": " + seed + "}\"}";
    }

    private static long numberField(String json, String name, long fallback) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : fallback;
    }

    /** A PNG of one colour (ARGB). */
    static byte[] png(int width, int height, int argb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + width * 4];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 4] = (byte) (argb >> 16);
                    row[2 + x * 4] = (byte) (argb >> 8);
                    row[3 + x * 4] = (byte) argb;
                    row[4 + x * 4] = (byte) (argb >>> 24);
                }
                for (int y = 0; y < height; y++) {
                    deflater.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 6, 0, 0, 0}).array());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
