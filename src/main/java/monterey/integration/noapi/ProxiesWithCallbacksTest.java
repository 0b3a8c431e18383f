/*
 * Checks that a callback object given as an argument to a proxied call ends up being invoked on
 * the client side. The client calls setDelegate on a forwarding service through a ProxyClient,
 * then calls a and b, which the service forwards to that delegate. The recording callback on the
 * client must see both calls. setUp builds the service around a ForwardingExampleCallbackImpl and
 * starts the client and service actors on one Comms.
 */
package monterey.integration.noapi;

import java.util.Arrays;
import java.util.List;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.integration.noapi.ExampleCallback.ForwardingExampleCallback;
import monterey.integration.noapi.ExampleCallback.ForwardingExampleCallbackImpl;
import monterey.integration.noapi.ExampleCallback.RecordingExampleCallback;
import monterey.venue.management.BasicActorRef;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests that a callback passed through ProxyClient to ProxyServiceActor has its
 * calls routed back to the client within a venue.
 */
public class ProxiesWithCallbacksTest {
    private static final long TIMEOUT_MS = 10*1000;

    private ProxyServiceActor proxyServiceActor;
    private ProxyClient proxyClient;
    private Comms comms;
    private ActorRef clientRef = new BasicActorRef("mySourceRef");
    private ActorRef serverRef = new BasicActorRef("myServerRef");
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        comms = new Comms();

        // Starts with no delegate; the test sets one through the proxy before calling a or b.
        final ForwardingExampleCallback delegate = new ForwardingExampleCallbackImpl();
        
        proxyServiceActor = new ProxyServiceActor(delegate);
        Actor clientActor = new Actor() {
            @Override
            public void init(ActorContext context) {
                // proxyClient is assigned during comms.initActor, because init runs inside that
                // call.
                proxyClient = new ProxyClient(context, ForwardingExampleCallback.class, "myproxyid", serverRef, TIMEOUT_MS);
            }

            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                proxyClient.onResponse(payload);
            }
        };

        comms.initActor(clientRef, clientActor);
        comms.initActor(serverRef, proxyServiceActor);
    }

    @SuppressWarnings({"serial", "unchecked"})
    @Test()
    public void testCallbackPassedFromClientToServerAndCallsReturned() throws Throwable {
        RecordingExampleCallback callback = new RecordingExampleCallback();
        // Unlike the two calls after it, this one passes an extra array naming argument index 0,
        // the callback object.
        proxyClient.invoke(ForwardingExampleCallback.class.getMethod("setDelegate", ExampleCallback.class), new Object[] {callback}, new int[] {0});
        proxyClient.invoke(ExampleCallback.class.getMethod("a"), new Object[] {});
        proxyClient.invoke(ExampleCallback.class.getMethod("b", int.class, String.class, List.class), new Object[] {123, "abc", Arrays.asList("my", "list")});
        // Equal only if both forwarded calls reached the local callback, in order and with their
        // arguments intact.
        Assert.assertEquals(callback.calls, Arrays.asList(
                new Object[] {"a"},
                new Object[] {"b", 123, "abc", Arrays.asList("my", "list")}));
    }
}
