package fr.bridator.jfxnetwork;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

/**
 * An {@link InvocationHandler} that invokes all the provided receivers.
 */
class CompositeInvocationHandler implements InvocationHandler {
    
    /**
     * The receivers of invoked methods.
     */
    private List<?> receivers;
    
    /**
     * Creates a new {@link CompositeInvocationHandler}.
     * 
     * @param receivers The receivers of invoked methods.
     */
    CompositeInvocationHandler(List<?> receivers) {
        this.receivers = receivers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     * java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        for (Object receiver : receivers) {
            method.invoke(receiver, args);
        }
        return null;
    }

}
