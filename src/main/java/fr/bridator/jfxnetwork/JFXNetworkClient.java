package fr.bridator.jfxnetwork;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.Socket;

import javafx.application.Platform;

/**
 * Represents the client of a network-enabled JavaFX application.
 */
public final class JFXNetworkClient implements Runnable, Closeable {
    
    /**
     * The socket used to communicate with the remote application.
     */
    private final Socket socket;
    
    /**
     * The stream used to receive and perform incoming method invocations
     * from the remote application.
     */
    private final ObjectInputStream incomingInvocations;
    
    /**
     * The stream used to send method invocations on the model to the
     * remote application.
     */
    private final ObjectOutputStream remoteExecutor;

    /**
     * The handler sending the invocations of every model proxy, in order.
     */
    private final RemoteMethodHandler remoteHandler;
    
    /**
     * The local controller.
     */
    private final Object localController;

    /**
     * Creates a new network client connected to the remote host.
     * 
     * @param remoteHost The IP address or name of the remote host.
     * @param remotePort The port used by the remote application.
     * @param localController The local controller.
     * @throws IOException Signals that an I/O error occurred while connecting
     * to the remote host.
     */
    public JFXNetworkClient(String remoteHost, int remotePort, Object localController) throws IOException {
        socket = new Socket(remoteHost, remotePort);
        incomingInvocations = new ObjectInputStream(socket.getInputStream());
        remoteExecutor = new ObjectOutputStream(socket.getOutputStream());
        remoteHandler = new RemoteMethodHandler(remoteExecutor);
        this.localController = localController;
    }
    
    /**
     * Starts this client in a new thread.
     */
    public void start() {
        new Thread(this).start();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            while (true) {
                // Wait for the next invocation and execute it on the local
                // controller in the JavaFX Application thread.
                Object object = incomingInvocations.readObject();
                if (object instanceof RemoteMethodInvocation invocation) {
                    Platform.runLater(() -> invocation.execute(localController));
                } else {
                    throw new IllegalArgumentException("Unexpected object: " + object);
                }
            }
        } catch (EOFException e) {
            // Closed connection, the client can stop gracefully.
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // A connection closed by this client stops it gracefully too.
            if (!socket.isClosed()) {
                throw new UncheckedIOException(e);
            }
        }
    }
    
    /**
     * Gives a proxy that forwards invocations to the remote model.
     * 
     * @param <T> The model type.
     * @param modelInterface The interface used to access the model.
     * @return The model proxy, sending invocations to the remote application.
     */
    public <T> T getModel(Class<T> modelInterface) {
        return (T) Proxy.newProxyInstance(modelInterface.getClassLoader(),
                new Class<?>[] { modelInterface }, remoteHandler);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        // Send the pending invocations before closing the connection.
        remoteHandler.awaitSent();
        incomingInvocations.close();
        remoteExecutor.close();
        socket.close();
    }

}
