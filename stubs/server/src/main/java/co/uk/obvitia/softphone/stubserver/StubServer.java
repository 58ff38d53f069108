// The stand-in (replacement) of the app's API server, for local runs and tests.
// One port on 127.0.0.1 serves both the REST API (/api/v1/...) and socket.io (/socket.io/):
// a netty handler placed in netty-socketio's pipeline answers /api/ requests and passes
// everything else on to socket.io.
package co.uk.obvitia.softphone.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    private static final String ROOM = "account";

    private final SocketIOServer io;
    private final Api api;
    private final int port;

    private StubServer(int port, Api api) {
        this.port = port;
        this.api = api;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.setBossThreads(1);
        cfg.setWorkerThreads(2);
        cfg.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cfg);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // After the HTTP decoder, aggregator, encoder (and compressor), before socket.io.
                pipeline.addBefore(PACKET_HANDLER, "restApi", new RestHandler());
            }
        });
        // The app emits "user_data" with the socket token JSON (as a string) from GET socket.
        io.addEventListener("user_data", Object.class, (client, data, ack) -> {
            if (api.validSocketToken(socketToken(data))) {
                client.joinRoom(ROOM);
                client.sendEvent("extensions", api.extensionsPayload());
            } else {
                client.sendEvent("unauthorized", "Invalid socket token.");
            }
        });
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) seeded from dataFile. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        JsonNode seed = Api.JSON.readTree(Files.readAllBytes(dataFile));
        if (!(seed instanceof ObjectNode obj)) throw new IOException(dataFile + " does not hold a JSON object");
        if (port == 0) try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        StubServer server = new StubServer(port, new Api(obj));
        server.io.start();
        return server;
    }

    public int port() { return port; }

    /** http://127.0.0.1:PORT, the socket.io URL; the REST API lies under baseUrl() + "/api/v1/". */
    public String baseUrl() { return "http://127.0.0.1:" + port; }

    public void stop() { io.stop(); }

    /** Marks extension eid online or offline and, if that changed the list, re-sends "extensions" to every joined client. */
    public void setRegistered(String eid, boolean online) {
        if (api.setRegistered(eid, online))
            io.getRoomOperations(ROOM).sendEvent("extensions", api.extensionsPayload());
    }

    /** A fresh valid access token, as POST auth/login would give. */
    public String issueToken() { return api.issueToken(); }

    /** The push tokens the device has registered. */
    public List<String> firebaseTokens() { return api.firebaseTokens(); }

    /** The whole current data set as JSON text (same layout as data.json). */
    public String dataJson() { return api.dataJson(); }

    private static String socketToken(Object data) {
        try {
            JsonNode node = data instanceof String s ? Api.JSON.readTree(s) : Api.JSON.valueToTree(data);
            return node.path("token").asText(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Answers FullHttpRequests under /api/ and passes everything else on. */
    private final class RestHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest req) || !new QueryStringDecoder(req.uri()).path().startsWith("/api/")) {
                ctx.fireChannelRead(msg);
                return;
            }
            Api.Reply reply;
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            try {
                reply = answer(req);
            } catch (Api.ApiError e) {
                reply = Api.error(e.status, e.getMessage());
            } catch (Exception e) {
                reply = Api.error(500, "Internal error: " + e);
            } finally {
                req.release();
            }
            byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status()), Unpooled.wrappedBuffer(body));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            if (keepAlive) {
                res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        }

        private Api.Reply answer(FullHttpRequest req) {
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            String path = uri.path();
            if (path.equals("/api/stub/registered") && req.method().name().equals("POST")) {
                // Not part of the real API: lets standalone runs flip an extension online/offline.
                Map<String, String> f = form(req);
                try {
                    setRegistered(f.getOrDefault("eid", ""), Boolean.parseBoolean(f.getOrDefault("online", "false"))
                            || "1".equals(f.get("online")));
                } catch (IllegalArgumentException e) {
                    return Api.error(404, e.getMessage());
                }
                return new Api.Reply(200, Api.JSON.createObjectNode().put("success", true).set("data", api.extensionsPayload()));
            }
            if (!path.startsWith("/api/v1/")) return Api.error(404, "Not found: " + path);
            Map<String, String> query = new HashMap<>();
            uri.parameters().forEach((k, v) -> query.put(k, v.isEmpty() ? "" : v.get(0)));
            String sub = path.substring("/api/v1/".length()).replaceAll("/+$", "");
            return api.handle(new Api.Req(req.method().name(), sub, query, form(req),
                    req.headers().get(HttpHeaderNames.AUTHORIZATION)));
        }

        /** Form body (application/x-www-form-urlencoded, or a flat JSON object) as a map. */
        private Map<String, String> form(FullHttpRequest req) {
            Map<String, String> out = new HashMap<>();
            String body = req.content().toString(StandardCharsets.UTF_8);
            if (body.isBlank()) return out;
            String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            if (type.contains("json")) {
                try {
                    Api.JSON.readTree(body).fields().forEachRemaining(e ->
                            out.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText()));
                } catch (IOException e) {
                    throw new Api.ApiError(400, "Malformed JSON body.");
                }
            } else {
                new QueryStringDecoder(body, StandardCharsets.UTF_8, false).parameters()
                        .forEach((k, v) -> out.put(k, v.isEmpty() ? "" : v.get(0)));
            }
            return out;
        }
    }

    /** Usage: StubServer PORT [DATA_FILE]; the data file defaults to stubs/server/data.json or ./data.json. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer PORT [DATA_FILE]");
            System.exit(2);
        }
        Path data = args.length > 1 ? Path.of(args[1])
                : Files.exists(Path.of("stubs/server/data.json")) ? Path.of("stubs/server/data.json") : Path.of("data.json");
        StubServer server = start(Integer.parseInt(args[0]), data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in API server on " + server.baseUrl() + " (REST under /api/v1/, socket.io at /socket.io/), data from "
                + data.toAbsolutePath());
    }
}
