/*
 * Runs the proxy library end to end inside Comms, with two service actors and two client actors. A
 * map client puts each key=value argument into a ConcurrentHashMap behind one service, reads the
 * values back and prints them, then shows a server-side exception reaching the caller. A callback
 * client hands a local RecordingExampleCallback to the other service as a callback, then makes
 * calls there and prints what the callback recorded.
 */
package monterey.integration.noapi;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.integration.noapi.ExampleCallback.ForwardingExampleCallback;
import monterey.integration.noapi.ExampleCallback.ForwardingExampleCallbackImpl;
import monterey.integration.noapi.ExampleCallback.RecordingExampleCallback;
import monterey.venue.management.BasicActorRef;

/**
 * Runs the library end to end in Comms: puts each key=value argument into a map behind a
 * ProxyServiceActor, reads them back, then hands a local callback across and calls it remotely.
 */
public class Example {
    public static void main(String[] args) throws Throwable {
        Comms comms = new Comms();
        ActorRef mapServerRef = new BasicActorRef("mapServer");
        ActorRef callbackServerRef = new BasicActorRef("callbackServer");
        comms.initActor(mapServerRef, new ProxyServiceActor(new ConcurrentHashMap<Object, Object>()));
        comms.initActor(callbackServerRef, new ProxyServiceActor(new ForwardingExampleCallbackImpl()));
        ProxyClient map = newProxyClient(comms, "mapClient", Map.class, mapServerRef);
        ProxyClient forwarding = newProxyClient(comms, "callbackClient", ForwardingExampleCallback.class, callbackServerRef);

        Method put = Map.class.getMethod("put", Object.class, Object.class);
        Method get = Map.class.getMethod("get", Object.class);
        for (String pair : args) {
            // The limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
            // "b=c". Each argument must hold an '=', or keyValue[1] is out of bounds.
            String[] keyValue = pair.split("=", 2);
            map.invoke(put, new Object[] {keyValue[0], keyValue[1]});
        }
        for (String pair : args) {
            String key = pair.split("=", 2)[0];
            System.out.println("get " + key + " = " + map.invoke(get, new Object[] {key}));
        }
        System.out.println("size = " + map.invoke(Map.class.getMethod("size"), new Object[] {}));
        // ConcurrentHashMap rejects a null key on the service side; the throwable comes back in
        // the Response and ProxyClient.invoke rethrows it here.
        try {
            map.invoke(put, new Object[] {null, "value"});
        } catch (NullPointerException e) {
            System.out.println("put with a null key threw " + e);
        }

        RecordingExampleCallback callback = new RecordingExampleCallback();
        // Index 0 marks the callback argument, so it is sent as a SerializedCallback and the
        // service receives a proxy whose calls come back to the callbackClient actor.
        forwarding.invoke(ForwardingExampleCallback.class.getMethod("setDelegate", ExampleCallback.class), new Object[] {callback}, new int[] {0});
        forwarding.invoke(ExampleCallback.class.getMethod("a"), new Object[] {});
        forwarding.invoke(ExampleCallback.class.getMethod("b", int.class, String.class, List.class), new Object[] {123, "abc", Arrays.asList("my", "list")});
        for (Object[] call : callback.calls) {
            System.out.println("callback received " + Arrays.deepToString(call));
        }
    }

    private static ProxyClient newProxyClient(Comms comms, final String proxyId, final Class<?> type, final ActorRef serverRef) {
        final AtomicReference<ProxyClient> proxyClient = new AtomicReference<ProxyClient>();
        // The AtomicReference carries the ProxyClient out of init. onMessage passes every message,
        // responses and callback calls alike, to onResponse.
        comms.initActor(new BasicActorRef(proxyId), new Actor() {
            @Override
            public void init(ActorContext context) {
                // A timeout of 10 * 1000 ms, so each call waits up to 10 seconds.
                proxyClient.set(new ProxyClient(context, type, proxyId, serverRef, 10 * 1000));
            }
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                proxyClient.get().onResponse(payload);
            }
        });
        return proxyClient.get();
    }
}
