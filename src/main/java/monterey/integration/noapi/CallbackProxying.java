package monterey.integration.noapi;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;

/**
 * Hands local callbacks across actors: a CallbackSource, in the actor that owns the callback,
 * gives a SerializedCallback handle, and newRemoteCallback turns that handle, in another actor,
 * into a proxy whose calls are sent back to the owner as SerializedCall messages.
 */
public class CallbackProxying {

    /**
     * A proxy of type whose calls are sent, through context, to the actor that callback names. The
     * callbacks' methods are void: the proxy returns nothing.
     */
    public static Object newRemoteCallback(Class<?> type, SerializedCallback callback, ActorContext context) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new RemoteCallbackHandler(callback, context));
    }

    /** A handle on a callback: the actor that holds it, and the ids that it is kept under. */
    public static class SerializedCallback implements Serializable {
        private static final long serialVersionUID = 1L;

        final ActorRef owner;
        final String clientId;
        final String correlationId;

        SerializedCallback(ActorRef owner, String clientId, String correlationId) {
            this.owner = owner;
            this.clientId = clientId;
            this.correlationId = correlationId;
        }
    }

    /** Holds a local callback in the actor that owns it, and runs the calls that come back to it. */
    public static class CallbackSource {
        private final ActorContext context;
        private final String clientId;
        private final String correlationId;
        private final Object callback;

        public CallbackSource(ActorContext context, String clientId, String correlationId, Object callback) {
            this.context = context;
            this.clientId = clientId;
            this.correlationId = correlationId;
            this.callback = callback;
        }

        public SerializedCallback newSerializedCallback() {
            return new SerializedCallback(context.getSelf(), clientId, correlationId);
        }

        /** Runs the call on the local callback; what the callback throws propagates. */
        public void invoke(SerializedCall call) {
            try {
                call.invokeOn(callback);
            } catch (Throwable t) {
                throw Throwables.propagate(t);
            }
        }
    }

    /**
     * Serializable, so the proxy can migrate: it keeps its actor's ref, and the context is looked up
     * again in ActorRegistry when it is read back.
     */
    private static class RemoteCallbackHandler implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;

        private final SerializedCallback callback;
        private final ActorRef self;
        private transient ActorContext context;

        RemoteCallbackHandler(SerializedCallback callback, ActorContext context) {
            this.callback = callback;
            this.self = context.getSelf();
            this.context = context;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            context.sendTo(callback.owner, new SerializedCall(method.getDeclaringClass(), method, args, callback.clientId, callback.correlationId));
            return null;
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            context = ActorRegistry.getInstance().getActorContext(self);
        }
    }
}
