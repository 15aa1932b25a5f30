package fr.bridator.jfxnetwork;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A server for network-enabled JavaFX applications.
 * 
 * @param <C> The interface used to access the controller.
 */
public final class JFXNetworkServer<C> implements Closeable {
    
    /**
     * The server socket used to wait for new client connections.
     */
    private ServerSocket serverSocket;
    
    /**
     * The local model.
     */
    private Object localModel;
    
    /**
     * The interface used to send changes to the clients' controllers.
     */
    private Class<C> controllerInterface;
    
    /**
     * The remote controllers (one per client connected to the server).
     */
    private List<C> controllers;

    /**
     * Creates a new network server listening on the specified port.
     * 
     * @param port The port to listen to.
     * @param localModel The local model.
     * @param controllerInterface The controller interface.
     * @throws IOException Signals that an I/O error occurred while setting up
     * the server socket.
     */
    public JFXNetworkServer(int port, Object localModel, Class<C> controllerInterface) throws IOException {
        serverSocket = new ServerSocket(port);
        this.localModel = localModel;
        this.controllerInterface = controllerInterface;
        this.controllers = new ArrayList<>();
    }
    
    /**
     * Starts the server and waits until the specified number of clients
     * connect themselves.
     * 
     * @param nbConnections The number of clients to wait for before
     *                      invoking the callback.
     * @param startCallback The callback to invoke once there are enough
     *                      clients connected.
     */
    public void start(int nbConnections, Runnable startCallback) {
        while (controllers.size() < nbConnections) {
            try {                
                Socket socket = serverSocket.accept();
                handleClient(socket);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        startCallback.run();
    }
    
    /**
     * Handles a new client connection.
     * 
     * @param socket The new client's socket.
     * @throws IOException Signals that an I/O error occurred while handling the
     * new client.
     */
    private void handleClient(Socket socket) throws IOException {
        // To send changes to the local model to the client's controller.
        C proxy = (C) Proxy.newProxyInstance(controllerInterface.getClassLoader(),
                new Class<?>[] { controllerInterface }, new RemoteMethodHandler(new ObjectOutputStream(socket.getOutputStream())));
        controllers.add(proxy);
        /*
         * To receive changes to the client's controller and send them to the
         * local model.
         */
        ObjectInputStream remoteInvocations = new ObjectInputStream(socket.getInputStream());
        new Thread(() -> handleClient(remoteInvocations)).start();
    }
    
    /**
     * Deals with incoming invocations from a client controller.
     * 
     * @param remoteInvocations The stream used to receive changes to the
     * client's controller.
     */
    private void handleClient(ObjectInputStream remoteInvocations) {
        try (remoteInvocations) {
            while (true) {
                // Wait for an invocation on the local model.
                Object object = remoteInvocations.readObject();
                if (object instanceof RemoteMethodInvocation invocation) {
                    // Forward the change to the local model.
                    invocation.execute(localModel);
                } else {
                    throw new IllegalArgumentException("Unexpected object: " + object);
                }
            }
        } catch (EOFException e) {
            // Closed connection, the client can stop gracefully.
            // The input stream is automatically closed when leaving the try
            // block.
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Gives the controller.
     * 
     * @return The controller.
     */
    public C getController() {
        // Composite view that invokes the remote controllers' method
        // invocation handlers.
        return (C) Proxy.newProxyInstance(controllerInterface.getClassLoader(),
                new Class<?>[] { controllerInterface }, new CompositeInvocationHandler(controllers));
    }
    
    /**
     * Stops accepting new clients, without forcibly disconnecting the previous
     * ones.
     * 
     * @throws IOException Signals that an I/O error occurred.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

}
