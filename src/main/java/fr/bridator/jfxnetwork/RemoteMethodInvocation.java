package fr.bridator.jfxnetwork;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Represents a remote method invocation.
 */
class RemoteMethodInvocation implements Serializable {

    /**
     * Serializable field.
     */
    private static final long serialVersionUID = 8906252694779170734L;

    /**
     * The method name.
     */
    private String methodName;

    /**
     * The class or interface declaring the method.
     */
    private Class<?> declaringClass;

    /**
     * The method's parameter types.
     */
    private Class<?>[] parameterTypes;

    /**
     * The method parameters.
     */
    private Object[] parameters;

    /**
     * Creates a new remote representation of a method.
     * 
     * @param method     The method.
     * @param parameters The method parameters.
     * @return The created remote method.
     */
    static RemoteMethodInvocation of(Method method, Object[] parameters) {
        RemoteMethodInvocation invocation = new RemoteMethodInvocation();
        invocation.methodName = method.getName();
        invocation.declaringClass = method.getDeclaringClass();
        invocation.parameterTypes = method.getParameterTypes();
        invocation.parameters = parameters;
        return invocation;
    }

    /**
     * Executes this remote method invocation on the specified target.
     * 
     * @param target The target to execute the invocation on.
     */
    void execute(Object target) {
        // Do not allow multiple threads to manipulate the model at the same time.
        synchronized (target) {
            try {
                // Only run the methods of an interface that the target implements.
                if (!declaringClass.isInterface() || !declaringClass.isInstance(target)) {
                    throw new NoSuchMethodException(methodName);
                }
                Method method = declaringClass.getMethod(methodName, parameterTypes);
                method.invoke(target, parameters);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not execute method", e);
            }
        }
    }
}
