// Stand-in for the game's MongoDB server (database `jdoe_chess`), which the app reaches directly
// with the legacy driver through `apk.mongodb.uri2`
// (mongodb://127.0.0.1:27018/jdoe_chess?serverSelectionTimeoutMS=3000).
// It runs de.bwaldvogel's mongo-java-server with its in-memory backend on 127.0.0.1:27018 and loads
// the data file /jdoe_chess.json from the class path: a JSON object mapping each collection name to
// an array of documents, parsed with the driver's own JSON parser (Document.parse).
// How it starts: MongoStandIn.start() (idempotent), or `java standin.MongoStandIn`, which starts it
// and blocks; StandIns.startAll() starts it with the other stand-ins.
package standin;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class MongoStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 27018;
    public static final String DATABASE = "jdoe_chess";
    public static final String URI = "mongodb://" + HOST + ":" + PORT + "/" + DATABASE + "?serverSelectionTimeoutMS=3000";
    public static final String DATA_FILE = "/jdoe_chess.json";
    private static final String STOP_KEY = "standin.mongo.stop";

    private static MongoServer server;
    private static MongoClient client;
    private static boolean started;

    private MongoStandIn() {}

    /**
     * Starts the server once and loads the data file. A second call does nothing. When the port is
     * already taken (the stand-in started by another class loader of this JVM, such as another
     * Robolectric sandbox, or by `StandIns` in another process), that server is used as it is.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        MongoServer s = new MongoServer(new MemoryBackend());
        try {
            s.bind(HOST, PORT);
        } catch (Exception e) {
            // The bind failure comes as java.net.BindException, thrown without being declared.
            s.shutdownNow();
            System.out.println("[MongoStandIn] " + HOST + ":" + PORT + " already in use, using the server there (" + e + ")");
            started = true;
            return;
        }
        server = s;
        started = true;
        // a copy of this class in another class loader (another Robolectric sandbox) stops it this way
        System.getProperties().put(STOP_KEY, (Runnable) MongoStandIn::stop);
        load(database());
        System.out.println("[MongoStandIn] mongo-java-server (memory) on " + URI + ", data file loaded: " + counts());
    }

    /** Drops database jdoe_chess and loads the data file again. Starts the server first if needed. */
    public static synchronized void reset() {
        start();
        MongoDatabase db = database();
        db.drop();
        load(db);
    }

    /** Document count per collection, for logs and checks. */
    public static synchronized String counts() {
        StringBuilder sb = new StringBuilder();
        MongoDatabase db = database();
        for (String name : db.listCollectionNames()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name).append('=').append(db.getCollection(name).countDocuments());
        }
        return sb.toString();
    }

    /**
     * Stops the server, also when a copy of this class in another class loader of this JVM started
     * it; the next start() or reset() starts one again.
     */
    public static synchronized void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
        if (server != null) {
            server.shutdownNow();
            server = null;
            System.getProperties().remove(STOP_KEY);
        } else if (System.getProperties().get(STOP_KEY) instanceof Runnable) {
            ((Runnable) System.getProperties().remove(STOP_KEY)).run();
        }
        started = false;
    }

    private static MongoDatabase database() {
        if (client == null) {
            client = new MongoClient(new MongoClientURI(URI));
        }
        return client.getDatabase(DATABASE);
    }

    @SuppressWarnings("unchecked")
    private static void load(MongoDatabase db) {
        Document all = Document.parse(readDataFile());
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            String collection = entry.getKey();
            if (!(entry.getValue() instanceof List)) {
                throw new IllegalStateException(DATA_FILE + ": " + collection + " is not an array of documents");
            }
            List<Document> documents = (List<Document>) entry.getValue();
            if (documents.isEmpty()) {
                try {
                    db.createCollection(collection);
                } catch (MongoCommandException e) {
                    // already made by a write that reached the server between the drop and here
                    // (an app job that waited for the server while it was stopped)
                    if (e.getErrorCode() != 48) {
                        throw e;
                    }
                }
            } else {
                db.getCollection(collection).insertMany(documents);
            }
        }
    }

    private static String readDataFile() {
        try (InputStream in = MongoStandIn.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }
}
