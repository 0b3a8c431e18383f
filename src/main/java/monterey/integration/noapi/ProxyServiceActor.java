package monterey.integration.noapi;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.integration.noapi.CallbackProxying.SerializedCallback;

/**
 * The service side of a proxied object: runs each SerializedCall that it receives on its delegate
 * and sends the result, or the exception, back to the caller.
 */
public class ProxyServiceActor implements Actor {
    private Object delegate;
    private ActorContext context;

    public ProxyServiceActor(Object delegate) {
        this.delegate = delegate;
    }

    /** Later calls are made on null, so each answers with a NullPointerException. */
    public void clearDelegate() {
        delegate = null;
    }

    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        SerializedCall call = (SerializedCall) payload;
        for (int i = 0; i < call.args.length; i++) {
            if (call.args[i] instanceof SerializedCallback) {
                call.args[i] = CallbackProxying.newRemoteCallback(call.parameterTypes[i], (SerializedCallback) call.args[i], context);
            }
        }
        ProxyClient.Response response;
        try {
            response = new ProxyClient.Response(call.correlationId, call.invokeOn(delegate), null);
        } catch (Throwable t) {
            response = new ProxyClient.Response(call.correlationId, null, t);
        }
        context.sendTo(messageContext.getSource(), response);
    }
}
