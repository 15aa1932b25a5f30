package fr.bridator.jfxnetwork;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;

/**
 * Tests the library through real servers and clients over loopback.
 */
class JFXNetworkTest {

    /**
     * The model interface used by the clients.
     */
    public interface Model {

        /**
         * Receives a number.
         * 
         * @param number The number.
         */
        void number(int number);

        /**
         * Receives a text.
         * 
         * @param text The text.
         */
        void text(String text);

        /**
         * Receives a call without arguments.
         */
        void ping();
    }

    /**
     * The controller interface used by the server.
     */
    public interface Controller {

        /**
         * Shows a text.
         * 
         * @param text The text.
         */
        void show(String text);
    }

    /**
     * A model and controller recording the calls it receives, and whether
     * they ran on the JavaFX Application thread.
     */
    public static final class Recorder implements Model, Controller {

        /**
         * The calls received, as text.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.JFXNetworkTest.Model#number(int)
         */
        @Override
        public void number(int number) {
            calls.add("number " + number);
        }

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.JFXNetworkTest.Model#text(java.lang.String)
         */
        @Override
        public void text(String text) {
            calls.add("text " + text);
        }

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.JFXNetworkTest.Model#ping()
         */
        @Override
        public void ping() {
            calls.add("ping");
        }

        /*
         * (non-Javadoc)
         * 
         * @see fr.bridator.jfxnetwork.JFXNetworkTest.Controller#show(java.lang.String)
         */
        @Override
        public void show(String text) {
            calls.add(text + " " + Platform.isFxApplicationThread());
        }
    }

    /**
     * The port of the server under test.
     */
    private int port;

    /**
     * The model of the server under test.
     */
    private Recorder model;

    /**
     * The server under test.
     */
    private JFXNetworkServer<Controller> server;

    /**
     * The clients to close after the test.
     */
    private List<JFXNetworkClient> clients;

    /**
     * Starts the JavaFX toolkit once for all the tests.
     */
    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> {
        });
    }

    /**
     * Creates the server on a free port.
     * 
     * @throws IOException Signals that an I/O error occurred.
     */
    @BeforeEach
    void createServer() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        model = new Recorder();
        server = new JFXNetworkServer<>(port, model, Controller.class);
        clients = new ArrayList<>();
    }

    /**
     * Closes the server and the clients.
     * 
     * @throws IOException Signals that an I/O error occurred.
     */
    @AfterEach
    void close() throws IOException {
        for (JFXNetworkClient client : clients) {
            client.close();
        }
        server.close();
    }

    /**
     * Starts the server in a thread of its own.
     * 
     * @param nbConnections The number of clients to wait for.
     * @return The latch released by the start callback.
     */
    private CountDownLatch startServer(int nbConnections) {
        CountDownLatch started = new CountDownLatch(1);
        new Thread(() -> server.start(nbConnections, started::countDown)).start();
        return started;
    }

    /**
     * Connects a client to the server, without starting it.
     * 
     * @param controller The client's controller.
     * @return The client.
     * @throws IOException Signals that an I/O error occurred.
     */
    private JFXNetworkClient connect(Controller controller) throws IOException {
        JFXNetworkClient client = new JFXNetworkClient("localhost", port, controller);
        clients.add(client);
        return client;
    }

    /**
     * Takes the next element of a queue, failing after a timeout.
     * 
     * @param queue The queue.
     * @return The element.
     * @throws InterruptedException Signals that the test was interrupted.
     */
    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        String element = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(element, "nothing received in time");
        return element;
    }

    /**
     * The start callback runs once the second client is in, not before.
     * 
     * @throws Exception Signals that the test failed.
     */
    @Test
    void startWaitsForTheClients() throws Exception {
        CountDownLatch started = startServer(2);
        connect(new Recorder()).start();
        assertFalse(started.await(300, TimeUnit.MILLISECONDS));
        connect(new Recorder()).start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    /**
     * Calls on the client's model proxy reach the server's model with their
     * arguments.
     * 
     * @throws Exception Signals that the test failed.
     */
    @Test
    void modelCallsReachTheServer() throws Exception {
        startServer(1);
        JFXNetworkClient client = connect(new Recorder());
        client.start();
        Model remote = client.getModel(Model.class);
        remote.number(42);
        remote.text("hello");
        remote.ping();
        Set<String> calls = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            calls.add(next(model.calls));
        }
        assertEquals(Set.of("number 42", "text hello", "ping"), calls);

        // Successive calls arrive in order, through one proxy or several.
        for (int i = 0; i < 100; i++) {
            client.getModel(Model.class).number(i);
        }
        for (int i = 0; i < 100; i++) {
            assertEquals("number " + i, next(model.calls));
        }
    }

    /**
     * A call on the server's controller runs on every client's controller, on
     * the JavaFX Application thread.
     * 
     * @throws Exception Signals that the test failed.
     */
    @Test
    void controllerCallsReachEveryClient() throws Exception {
        CountDownLatch started = startServer(2);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        connect(first).start();
        connect(second).start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        server.getController().show("news");
        assertEquals("news true", next(first.calls));
        assertEquals("news true", next(second.calls));
    }

    /**
     * A client that leaves sends its last calls and ends gracefully while
     * the other goes on, and a closed server refuses new clients but
     * keeps the connected ones.
     * 
     * @throws Exception Signals that the test failed.
     */
    @Test
    void leavingKeepsTheOthers() throws Exception {
        CountDownLatch started = startServer(2);
        JFXNetworkClient leaving = connect(new Recorder());
        CompletableFuture<Void> leavingLoop = CompletableFuture.runAsync(leaving);
        Recorder staying = new Recorder();
        JFXNetworkClient client = connect(staying);
        client.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        leaving.getModel(Model.class).text("last words");
        leaving.close();
        leavingLoop.get(5, TimeUnit.SECONDS);
        assertEquals("text last words", next(model.calls));
        server.close();

        client.getModel(Model.class).text("still here");
        assertEquals("text still here", next(model.calls));
        server.getController().show("still served");
        assertEquals("still served true", next(staying.calls));
        assertThrows(IOException.class, () -> connect(new Recorder()));
    }

    /**
     * A call that no interface of the target declares, or an incoming object
     * that is not an invocation, ends in an
     * {@link IllegalArgumentException}; a peer that closes the connection ends
     * the client normally.
     * 
     * @throws Exception Signals that the test failed.
     */
    @Test
    void errors() throws Exception {
        RemoteMethodInvocation ping = RemoteMethodInvocation.of(Model.class.getMethod("ping"), null);
        assertThrows(IllegalArgumentException.class, () -> ping.execute(new Object()));
        // A public method that no interface of the target declares is refused.
        StringBuilder target = new StringBuilder("kept");
        RemoteMethodInvocation outside = RemoteMethodInvocation.of(StringBuilder.class.getMethod("setLength", int.class),
                new Object[] { 0 });
        assertThrows(IllegalArgumentException.class, () -> outside.execute(target));
        assertEquals("kept", target.toString());

        try (ServerSocket peer = new ServerSocket(0)) {
            CompletableFuture.runAsync(() -> answer(peer, "not an invocation"));
            try (JFXNetworkClient client = new JFXNetworkClient("localhost", peer.getLocalPort(), new Object())) {
                assertThrows(IllegalArgumentException.class, client::run);
            }
            CompletableFuture.runAsync(() -> answer(peer));
            try (JFXNetworkClient client = new JFXNetworkClient("localhost", peer.getLocalPort(), new Object())) {
                assertDoesNotThrow(client::run);
            }
        }
    }

    /**
     * Accepts one connection on a hand-made peer, sends the given objects and
     * closes the connection at once.
     * 
     * @param peer    The peer's server socket.
     * @param objects The objects to send.
     */
    private static void answer(ServerSocket peer, Object... objects) {
        try (Socket socket = peer.accept();
                ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
                // Reads the client's header, so that closing resets nothing.
                ObjectInputStream input = new ObjectInputStream(socket.getInputStream())) {
            for (Object object : objects) {
                output.writeObject(object);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
