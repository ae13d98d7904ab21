// Stand-ins for the app's three outside servers, started together: MongoStandIn (MongoDB
// `jdoe_chess` on 127.0.0.1:27018, loaded with /jdoe_chess.json), GameServerStandIn (socket.io game
// server on 127.0.0.1:3001, engine questions answered by /usr/games/stockfish) and WebStandIn
// (HTTPS web server on 127.0.0.1:8443, key from the keystore in system property standin.keystore,
// default target/standin.p12).
// How it starts: StandIns.startAll() (idempotent), or `java standin.StandIns`, which starts the
// three and blocks until the process is stopped.
package standin;

import java.util.concurrent.CountDownLatch;

public final class StandIns {

    private StandIns() {}

    public static synchronized void startAll() {
        MongoStandIn.start();
        GameServerStandIn.start();
        WebStandIn.start();
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("[StandIns] mongodb " + MongoStandIn.URI + " | socket.io " + GameServerStandIn.URL
                + " | https " + WebStandIn.URL + " -- running, stop with Ctrl-C");
        new CountDownLatch(1).await();
    }
}
