package fr.bridator.jfxnetwork;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

/**
 * An {@link InvocationHandler} that notifies the remote application to execute
 * the invoked method.
 */
class RemoteMethodHandler implements InvocationHandler {
    
    /**
     * The local object used to execute the invoked method remotely.
     */
    private ObjectOutputStream remoteExecutor;

    /**
     * The sending of the last invocation, which the next one follows.
     */
    private CompletableFuture<Void> lastInvocation = CompletableFuture.completedFuture(null);
    
    /**
     * Creates a new {@link RemoteMethodHandler}.
     * 
     * @param remoteExecutor The local object used to execute the invoked
     * method remotely.
     */
    RemoteMethodHandler(ObjectOutputStream remoteExecutor) {
        this.remoteExecutor = remoteExecutor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     * java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Send once the previous invocation is sent or failed, to keep their order.
        lastInvocation = lastInvocation.thenRunAsync(() -> {
            try {
                // Send the invocation to the remote application.
                synchronized (remoteExecutor) {
                    RemoteMethodInvocation invocation = RemoteMethodInvocation.of(method, args);
                    remoteExecutor.writeObject(invocation);
                    remoteExecutor.flush();
                    remoteExecutor.reset();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).exceptionally(e -> null);
        return null;
    }

    /**
     * Waits until the invocations made so far are sent or failed.
     */
    synchronized void awaitSent() {
        lastInvocation.join();
    }

}
