/*
 * Stand-in for the UPI push service, which can't be had here. It runs on a free port of localhost
 * over HTTPS (the keystore named by the system property push.keystore) and keeps payments by
 * payuId, pending until complete() is called with the final JSON. socket.io-server and Jetty do
 * the protocol work:
 * - socket.io namespace /upi-response, the payuId taken from the connection's query: complete()
 *   (when asked) and push() emit upi-update to that payment's sockets; upi-verification is answered with
 *   upi-verification-response;
 * - POST /upi/verify and /upi/finish answer with the payment's state; each request is recorded.
 * Every answer is {"result":"pending"} or {"result":"<Base64 of the final JSON>"}.
 * It can refuse socket connections and drop the connected ones.
 */
package pushservice;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoSocket;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService {

    /** Final JSON by payuId; a payment that is not here is pending. */
    private final Map<String, String> finals = new ConcurrentHashMap<>();
    /** payuId by engine.io connection id, from the namespace's CONNECT message. */
    private final Map<String, String> payuIdByEngineId = new ConcurrentHashMap<>();
    /** payuId by connected socket. */
    private final Map<SocketIoSocket, String> payuIdBySocket = new ConcurrentHashMap<>();
    /** "<path> <body>" of each HTTPS request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean refuseSockets;

    private final Server server = new Server();
    private final EngineIoServer engine = new EngineIoServer();

    public PushService() throws Exception {
        engine.on("connection", args -> {
            EngineIoSocket engineSocket = (EngineIoSocket) args[0];
            engineSocket.on("data", data -> {
                String packet = String.valueOf(data[0]);
                int query = packet.indexOf("?payuId=");
                if (packet.startsWith("0/upi-response") && query > 0) {
                    payuIdByEngineId.putIfAbsent(engineSocket.getId(), packet.substring(query + 8).split("[,&]")[0]);
                }
            });
        });
        new SocketIoServer(engine).namespace("/upi-response").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            String payuId = payuIdByEngineId.get(socket.getId().substring(socket.getId().indexOf('#') + 1));
            payuIdBySocket.put(socket, payuId);
            socket.on("upi-verification", ids -> socket.send("upi-verification-response", state(String.valueOf(ids[0]))));
            socket.on("disconnect", reason -> payuIdBySocket.remove(socket));
        });

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(System.getProperty("push.keystore"));
        tls.setKeyStorePassword("changeit");
        tls.setKeyStoreType("PKCS12");
        ServerConnector connector = new ServerConnector(server, tls);
        connector.setHost("localhost");
        connector.setPort(0);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        }), "/socket.io/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String body = request.getReader().lines().collect(Collectors.joining("\n"));
                requests.add(request.getRequestURI() + " " + body);
                try {
                    String answer = state(new JSONObject(body).getString("payuId")).toString();
                    response.setContentType("application/json");
                    response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    response.sendError(400, e.getMessage());
                }
            }
        }), "/upi/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, websockets) -> websockets.addMapping("/socket.io/*", (request, response) -> {
            if (refuseSockets) {
                try {
                    response.sendError(503, "Socket connections refused");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
            return new JettyWebSocketHandler(engine);
        }));
        WebSocketUpgradeFilter.configure(context);
        server.setHandler(context);
        server.start();
    }

    /** The https URL that the library gets as pushServiceUrl. */
    public String url() {
        return "https://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The payuIds of the sockets connected now. */
    public List<String> connectedPayuIds() {
        return new ArrayList<>(payuIdBySocket.values());
    }

    /** Completes the payment with its final JSON, and pushes the update to its sockets if asked. */
    public void complete(String payuId, String finalJson, boolean pushUpdate) {
        finals.put(payuId, finalJson);
        if (pushUpdate) {
            push(payuId);
        }
    }

    /** Emits upi-update with the payment's state to its sockets. */
    public void push(String payuId) {
        payuIdBySocket.forEach((socket, id) -> {
            if (id.equals(payuId)) {
                socket.send("upi-update", state(payuId));
            }
        });
    }

    /** Drops every connected socket. */
    public void dropSockets() {
        payuIdBySocket.keySet().forEach(socket -> socket.disconnect(true));
    }

    public void stop() throws Exception {
        server.stop();
    }

    private JSONObject state(String payuId) {
        String finalJson = finals.get(payuId);
        try {
            return new JSONObject().put("result", finalJson == null ? "pending"
                    : Base64.getEncoder().encodeToString(finalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
