package monterey.integration.noapi;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method call as a message: the method, found on type by its name and parameter types, and its
 * arguments. The clientId and correlationId say whose callback it is for, or, as a ProxyClient's
 * request, which call it is.
 */
public class SerializedCall implements Serializable {
    private static final long serialVersionUID = 1L;

    final Class<?> type;
    final String methodName;
    final Class<?>[] parameterTypes;
    final Object[] args;
    final String clientId;
    final String correlationId;

    SerializedCall(Class<?> type, Method method, Object[] args, String clientId, String correlationId) {
        this.type = type;
        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        this.args = args;
        this.clientId = clientId;
        this.correlationId = correlationId;
    }

    /** Runs this call on target and returns its result; what the method throws is rethrown as it is. */
    Object invokeOn(Object target) throws Throwable {
        try {
            return type.getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
