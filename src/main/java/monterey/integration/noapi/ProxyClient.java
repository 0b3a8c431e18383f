package monterey.integration.noapi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.integration.noapi.CallbackProxying.CallbackSource;

/**
 * The client side of a proxied object, held by a client actor: each call on type is sent to the
 * ProxyServiceActor at serverRef, and its result or exception comes back to the caller. The
 * client actor passes every message that it receives to onResponse.
 */
public class ProxyClient {
    private final ActorContext context;
    private final Class<?> type;
    private final String proxyId;
    private final ActorRef serverRef;
    private final long timeoutMs;
    private final AtomicLong nextCorrelationId = new AtomicLong();
    private final Map<String, CompletableFuture<Response>> pendingCalls = new ConcurrentHashMap<String, CompletableFuture<Response>>();
    private final Map<String, CallbackSource> callbackSources = new ConcurrentHashMap<String, CallbackSource>();

    public ProxyClient(ActorContext context, Class<?> type, String proxyId, ActorRef serverRef, long timeoutMs) {
        this.context = context;
        this.type = type;
        this.proxyId = proxyId;
        this.serverRef = serverRef;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns the method's result on the service's delegate, or throws what it threw there;
     * TimeoutException when no response comes within the timeout.
     */
    public Object invoke(Method method, Object[] args) throws Throwable {
        return invoke(method, args, new int[0]);
    }

    /** As invoke(method, args), with the arguments at callbackArgIndexes handed across as callbacks. */
    public Object invoke(Method method, Object[] args, int[] callbackArgIndexes) throws Throwable {
        Object[] sentArgs = args.clone();
        for (int index : callbackArgIndexes) {
            String callbackId = newCorrelationId();
            CallbackSource source = new CallbackSource(context, proxyId, callbackId, args[index]);
            callbackSources.put(callbackId, source);
            sentArgs[index] = source.newSerializedCallback();
        }
        String correlationId = newCorrelationId();
        // Registered before sending, since the response may arrive before sendTo returns.
        CompletableFuture<Response> pending = new CompletableFuture<Response>();
        pendingCalls.put(correlationId, pending);
        try {
            context.sendTo(serverRef, new SerializedCall(type, method, sentArgs, proxyId, correlationId));
            Response response = pending.get(timeoutMs, TimeUnit.MILLISECONDS);
            if (response.throwable != null) {
                throw response.throwable;
            }
            return response.result;
        } finally {
            pendingCalls.remove(correlationId);
        }
    }

    /** A Response completes the call that it answers; a SerializedCall goes to its callback. */
    public void onResponse(Object payload) {
        if (payload instanceof SerializedCall) {
            SerializedCall call = (SerializedCall) payload;
            callbackSources.get(call.correlationId).invoke(call);
        } else {
            Response response = (Response) payload;
            pendingCalls.get(response.correlationId).complete(response);
        }
    }

    private String newCorrelationId() {
        return String.valueOf(nextCorrelationId.incrementAndGet());
    }

    /** The answer to one call: its result, or the throwable in its place. */
    static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        final String correlationId;
        final Object result;
        final Throwable throwable;

        Response(String correlationId, Object result, Throwable throwable) {
            this.correlationId = correlationId;
            this.result = result;
            this.throwable = throwable;
        }
    }
}
