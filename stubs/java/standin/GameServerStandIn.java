// Stand-in for the game server that the app reaches through socket.io (`apk.socket.io`, read by
// WebSocket with io.socket:socket.io-client): a netty-socketio 2.0.13 server on 127.0.0.1:3001.
// Events, as the app sends them (object payloads arrive as Maps, replies go out as Maps, which the
// app's client receives as JSONObjects):
//   connexion {login}                         files the socket under that login
//   stockfish {demande, fen, niveau}          answered to that socket with stockfish {demande, fen,
//                                             bestmove, fenApres, fin, finApres, mat}, worked out by
//                                             Debian's /usr/games/stockfish (UCI), one process per question
//   invitation {de, a, ...}, reponseInvitation {de, a, ...}
//                                             passed on as they are to the socket(s) of login `a`
//   rejoindre {room}                          the socket joins that room
//   salle {room, ...}                         passed on as it is to the other sockets of the room
//   notification {message}, trace {message}   logged (the real server pushes them to devices); the
//                                             last ones are kept for checks, see messages()
// How it starts: GameServerStandIn.start() (idempotent), or `java standin.GameServerStandIn`, which
// starts it and blocks; StandIns.startAll() starts it with the other stand-ins.
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GameServerStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 3001;
    public static final String URL = "http://" + HOST + ":" + PORT;
    public static final String STOCKFISH = "/usr/games/stockfish";

    /** Search limits: depth 10 finds short mates at once; movetime caps a slow position. */
    static final String GO = "go depth 10 movetime 1000";
    /** A question that takes longer than this kills its engine process. */
    static final long ENGINE_TIMEOUT_MS = 15000;
    /** How many notification/trace messages are kept. */
    static final int MAX_MESSAGES = 200;
    /**
     * The kept messages live in a system property (one per line) so that every class loader of
     * the JVM (Robolectric sandboxes load their own copy of this class) sees the same ones.
     */
    static final String MESSAGES_PROPERTY = "standin.gameserver.messages";

    private static final String LOGIN_ROOM = "login:";
    private static final ObjectMapper JSON = new ObjectMapper();

    private static SocketIOServer server;
    private static boolean started;
    private static ExecutorService engines;
    private static ScheduledExecutorService watchdog;
    private static final Map<UUID, String> logins = new ConcurrentHashMap<>();

    private GameServerStandIn() {}

    /**
     * Starts the server once. When the port is already taken (the stand-in started by another
     * class loader of this JVM or by another process), that server is used as it is.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        if (listening()) {
            // Checked first: a failed netty-socketio start takes seconds to clean up.
            System.out.println("[GameServerStandIn] " + HOST + ":" + PORT + " already in use, using the server there");
            started = true;
            return;
        }
        engines = Executors.newFixedThreadPool(2, daemon("standin-stockfish"));
        watchdog = Executors.newSingleThreadScheduledExecutor(daemon("standin-stockfish-watchdog"));

        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(PORT);
        config.getSocketConfig().setReuseAddress(true);
        // A poll left pending (a websocket upgrade racing the client's polls) is answered by the
        // next ping at the latest: a short interval keeps such a stall short.
        config.setPingInterval(2000);
        SocketIOServer s = new SocketIOServer(config);

        s.addConnectListener(client -> System.out.println("[GameServerStandIn] connected " + client.getSessionId()));
        s.addDisconnectListener(client -> {
            String login = logins.remove(client.getSessionId());
            // Answers the poll left pending by the client that leaves: netty-socketio keeps it open,
            // and the client's shared OkHttp allows only 5 calls per host, so a few such polls
            // would hold every later client's requests.
            ClientHead head = ((NamespaceClient) client).getBaseClient();
            head.send(new Packet(PacketType.NOOP, head.getEngineIOVersion()), Transport.POLLING);
            System.out.println("[GameServerStandIn] disconnected " + client.getSessionId() + (login != null ? " (" + login + ")" : ""));
        });
        // Object.class: netty-socketio's Jackson support hands a JSON object over as a LinkedHashMap.
        s.addEventListener("connexion", Object.class, listener(GameServerStandIn::onConnexion));
        s.addEventListener("stockfish", Object.class, listener(GameServerStandIn::onStockfish));
        s.addEventListener("invitation", Object.class, listener((c, d) -> toLogin("invitation", d)));
        s.addEventListener("reponseInvitation", Object.class, listener((c, d) -> toLogin("reponseInvitation", d)));
        s.addEventListener("rejoindre", Object.class, listener(GameServerStandIn::onRejoindre));
        s.addEventListener("salle", Object.class, listener(GameServerStandIn::onSalle));
        s.addEventListener("notification", Object.class, listener((c, d) -> keep("notification", d)));
        s.addEventListener("trace", Object.class, listener((c, d) -> keep("trace", d)));

        try {
            s.start();
        } catch (Exception e) {
            // netty's bind failure arrives as a checked exception thrown through the future.
            s.stop();
            engines.shutdownNow();
            watchdog.shutdownNow();
            System.out.println("[GameServerStandIn] " + HOST + ":" + PORT + " already in use, using the server there (" + e + ")");
            started = true;
            return;
        }
        server = s;
        started = true;
        System.out.println("[GameServerStandIn] socket.io (netty-socketio) on " + URL);
    }

    private static boolean listening() {
        try (java.net.Socket probe = new java.net.Socket()) {
            probe.connect(new java.net.InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last notification and trace messages received, oldest first, as "event: message". */
    public static List<String> messages() {
        String all = System.getProperty(MESSAGES_PROPERTY, "");
        List<String> list = new ArrayList<>();
        if (!all.isEmpty()) {
            for (String line : all.split("\n")) {
                list.add(line.replace("\\n", "\n").replace("\\\\", "\\"));
            }
        }
        return list;
    }

    /** Forgets the kept messages. */
    public static void clearMessages() {
        System.getProperties().remove(MESSAGES_PROPERTY);
    }

    // ---------------------------------------------------------------- events

    private static void onConnexion(SocketIOClient client, Map<String, Object> data) {
        String login = text(data, "login");
        if (login.isEmpty()) {
            System.out.println("[GameServerStandIn] connexion without login: " + data);
            return;
        }
        String previous = logins.put(client.getSessionId(), login);
        if (previous != null && !previous.equals(login)) {
            client.leaveRoom(LOGIN_ROOM + previous);
        }
        client.joinRoom(LOGIN_ROOM + login);
        System.out.println("[GameServerStandIn] connexion " + login + " (" + client.getSessionId() + ")");
    }

    private static void onStockfish(SocketIOClient client, Map<String, Object> data) {
        final String demande = text(data, "demande");
        final String fen = text(data, "fen");
        final int niveau = niveau(data.get("niveau"));
        engines.submit(() -> {
            Map<String, Object> reponse;
            try {
                reponse = askStockfish(demande, fen, niveau);
            } catch (Exception e) {
                System.out.println("[GameServerStandIn] stockfish failed for " + fen + ": " + e);
                reponse = new LinkedHashMap<>();
                reponse.put("demande", demande);
                reponse.put("fen", fen);
                reponse.put("bestmove", "(none)");
                reponse.put("fenApres", fen);
                reponse.put("fin", "");
                reponse.put("finApres", "");
                reponse.put("mat", 0);
                reponse.put("erreur", String.valueOf(e.getMessage()));
            }
            System.out.println("[GameServerStandIn] stockfish " + reponse);
            client.sendEvent("stockfish", reponse);
        });
    }

    private static void toLogin(String event, Map<String, Object> data) {
        String a = text(data, "a");
        int nb = server.getRoomOperations(LOGIN_ROOM + a).getClients().size();
        System.out.println("[GameServerStandIn] " + event + " " + data + " -> " + a + " (" + nb + " socket(s))");
        if (nb > 0) {
            server.getRoomOperations(LOGIN_ROOM + a).sendEvent(event, data);
        }
    }

    private static void onRejoindre(SocketIOClient client, Map<String, Object> data) {
        String room = text(data, "room");
        if (!room.isEmpty()) {
            client.joinRoom(room);
            System.out.println("[GameServerStandIn] " + client.getSessionId() + " joins room " + room);
        }
    }

    private static void onSalle(SocketIOClient client, Map<String, Object> data) {
        String room = text(data, "room");
        if (!room.isEmpty()) {
            server.getRoomOperations(room).sendEvent("salle", client, data);
        }
    }

    private static void keep(String event, Map<String, Object> data) {
        String message = text(data, "message");
        System.out.println("[GameServerStandIn] " + event + ": " + message);
        String line = (event + ": " + message).replace("\\", "\\\\").replace("\n", "\\n");
        System.getProperties().compute(MESSAGES_PROPERTY, (k, old) -> {
            List<String> lines = new ArrayList<>();
            if (old instanceof String && !((String) old).isEmpty()) {
                lines.addAll(Arrays.asList(((String) old).split("\n")));
            }
            lines.add(line);
            while (lines.size() > MAX_MESSAGES) {
                lines.remove(0);
            }
            return String.join("\n", lines);
        });
    }

    // ---------------------------------------------------------------- engine

    /**
     * Asks one stockfish process about fen: its best move at the given skill level, the position
     * after it, whether either position is mate or stalemate, and the mate distance it saw.
     */
    static Map<String, Object> askStockfish(String demande, String fen, int niveau) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(STOCKFISH).redirectErrorStream(true).start();
        java.util.concurrent.ScheduledFuture<?> kill = watchdog.schedule(process::destroyForcibly, ENGINE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            Engine engine = new Engine(in, out);
            engine.send("uci");
            engine.readUntil("uciok");
            engine.send("setoption name Skill Level value " + niveau);
            engine.send("isready");
            engine.readUntil("readyok");

            engine.send("position fen " + fen);
            String[] avant = engine.board();

            engine.send(GO);
            int mat = 0;
            String bestmove = null;
            String line;
            while ((line = engine.readLine()) != null) {
                if (line.startsWith("info ") && line.contains(" score ") && !line.contains("bound")
                        && (!line.contains(" multipv ") || line.contains(" multipv 1 "))) {
                    String[] t = line.split(" ");
                    for (int i = 0; i + 2 < t.length; i++) {
                        if ("score".equals(t[i])) {
                            mat = "mate".equals(t[i + 1]) ? Integer.parseInt(t[i + 2]) : 0;
                        }
                    }
                } else if (line.startsWith("bestmove")) {
                    bestmove = line.split(" ")[1];
                    break;
                }
            }
            if (bestmove == null) {
                throw new IOException("stockfish gave no bestmove");
            }
            boolean sansCoup = "(none)".equals(bestmove);
            String fin = sansCoup ? ("".equals(avant[1]) ? "pat" : "mat") : "";

            String fenApres = fen;
            String finApres = fin;
            if (!sansCoup) {
                engine.send("position fen " + fen + " moves " + bestmove);
                String[] apres = engine.board();
                fenApres = apres[0];
                engine.send("go depth 1");
                String bestApres = engine.readUntil("bestmove").split(" ")[1];
                finApres = "(none)".equals(bestApres) ? ("".equals(apres[1]) ? "pat" : "mat") : "";
            }
            engine.send("quit");

            Map<String, Object> reponse = new LinkedHashMap<>();
            reponse.put("demande", demande);
            reponse.put("fen", fen);
            reponse.put("bestmove", bestmove);
            reponse.put("fenApres", fenApres);
            reponse.put("fin", fin);
            reponse.put("finApres", finApres);
            reponse.put("mat", mat);
            return reponse;
        } finally {
            kill.cancel(false);
            process.destroy();
        }
    }

    /** UCI talk with one stockfish process. */
    private static final class Engine {
        private final Writer in;
        private final BufferedReader out;

        Engine(Writer in, BufferedReader out) {
            this.in = in;
            this.out = out;
        }

        void send(String command) throws IOException {
            in.write(command + "\n");
            in.flush();
        }

        String readLine() throws IOException {
            return out.readLine();
        }

        String readUntil(String prefix) throws IOException {
            String line;
            while ((line = out.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            throw new IOException("stockfish stopped before '" + prefix + "'");
        }

        /** Sends `d`: returns the FEN it prints and its Checkers list ("" when not in check). */
        String[] board() throws IOException {
            send("d");
            String fen = readUntil("Fen:").substring(4).trim();
            String checkers = readUntil("Checkers:").substring(9).trim();
            return new String[] {fen, checkers};
        }
    }

    // ---------------------------------------------------------------- payloads

    private interface Handler {
        void handle(SocketIOClient client, Map<String, Object> data) throws Exception;
    }

    /** Accepts a Map (a JSON object) or a String holding a JSON object, and logs failures. */
    private static DataListener<Object> listener(Handler handler) {
        return (SocketIOClient client, Object data, AckRequest ack) -> {
            try {
                handler.handle(client, asMap(data));
            } catch (Exception e) {
                System.out.println("[GameServerStandIn] cannot handle " + data + ": " + e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) throws IOException {
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        if (data instanceof String && ((String) data).trim().startsWith("{")) {
            return JSON.readValue((String) data, LinkedHashMap.class);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (data != null) {
            map.put("message", data);
        }
        return map;
    }

    private static String text(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null ? "" : value.toString();
    }

    /** Skill level 0..20; anything that is not a number gives 20. */
    static int niveau(Object value) {
        try {
            int n = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
            return Math.max(0, Math.min(20, n));
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }
}
