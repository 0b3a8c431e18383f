/*
 * Checks that calls made on a callback proxy held by a service actor come back to the client actor
 * and reach the local recording callback. It checks this once with the proxy used directly and
 * once with a copy that has gone through Java serialization. The client actor builds a
 * CallbackSource in its init and hands each incoming SerializedCall to it, while the service actor
 * rejects every message it receives. Both actors run over an in-process Comms, so a send reaches
 * the destination's onMessage on the sending thread.
 */
package monterey.integration.noapi;

import static monterey.integration.noapi.CallbackProxying.newRemoteCallback;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.integration.noapi.CallbackProxying.CallbackSource;
import monterey.integration.noapi.CallbackProxying.SerializedCallback;
import monterey.integration.noapi.ExampleCallback.RecordingExampleCallback;
import monterey.venue.management.BasicActorRef;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class CallbackTest {
    private Comms comms;
    private RecordingExampleCallback callback;

    /**
     * Fixed ids and refs used by both tests; sourceRef names the client actor and serverRef the
     * service actor.
     */
    private String clientId = "myclientid";
    private String correlationId = "mycorrelationid";
    private ActorRef sourceRef = new BasicActorRef("mySourceRef");
    private ActorRef serverRef = new BasicActorRef("myServerRef");
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        // A fresh Comms and callback for each method, so recorded calls never carry over from one
        // test to the next.
        comms = new Comms();
        callback = new RecordingExampleCallback();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testRemoteInvocationOnCallbackIsReceived() throws Exception {
        runRemoteInvocationOnCallback(false);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testRemoteInvocationOnCallbackAfterMigrationIsReceived() throws Exception {
        runRemoteInvocationOnCallback(true);
    }
    
    /**
     * When the flag is true, the proxy is replaced by a serialized-and-read-back copy before any
     * call, so the assertion shows that the copy still routes to the client.
     */
    private void runRemoteInvocationOnCallback(boolean serializeAndDeserializeFirst) throws Exception {
        // The AtomicReference lets the anonymous actor hand out the CallbackSource it creates in
        // init, which runs inside comms.initActor below.
        final AtomicReference<CallbackSource> callbackSourceRef = new AtomicReference<CallbackSource>();
        Actor clientActor = new Actor() {
            private CallbackSource callbackSource;
            @Override
            public void init(ActorContext context) {
                this.callbackSource = new CallbackSource(context, clientId, correlationId, callback);
                callbackSourceRef.set(callbackSource);
            }
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                // Every message to the client is taken to be a SerializedCall; any other payload
                // fails with ClassCastException.
                callbackSource.invoke((SerializedCall) payload);
            }
        };
        Actor serviceActor = new Actor() {
            @Override
            public void init(ActorContext context) {
            }
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                // The service should never be sent anything, so a call routed to it instead of the
                // client ends the test with this exception.
                throw new UnsupportedOperationException();
            }
        };
        ActorContext clientActorContext = comms.initActor(sourceRef, clientActor);
        ActorContext serviceActorContext = comms.initActor(serverRef, serviceActor);
        ActorRegistry.getInstance().registerActorContext(sourceRef, clientActorContext);
        ActorRegistry.getInstance().registerActorContext(serverRef, serviceActorContext);
        
        // Read only after initActor has returned, by which time the client's init has set it.
        CallbackSource callbackSource = callbackSourceRef.get();
        SerializedCallback serializedCallback = callbackSource.newSerializedCallback();
        // The proxy is built with the service's context, so its calls are made from the service
        // side towards the client.
        ExampleCallback remoteCallback = (ExampleCallback) newRemoteCallback(ExampleCallback.class, serializedCallback, serviceActorContext);
        
        if (serializeAndDeserializeFirst) {
            remoteCallback = serializeAndDeserialize(remoteCallback);
        }

        remoteCallback.a();
        remoteCallback.b(123,  "abc", ImmutableList.of("my", "list"));
        
        // Expected order: a with no arguments, then b with its three arguments, each array leading
        // with the method name.
        Assert.assertEquals(callback.calls, ImmutableList.of(new Object[] {"a"},  new Object[] {"b", 123, "abc", ImmutableList.of("my", "list")}));
    }


    /**
     * Round-trips the object through Java serialization in memory; writeObject throws
     * NotSerializableException if anything reachable from obj is not Serializable.
     */
    private static <T> T serializeAndDeserialize(T obj) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oOut = new ObjectOutputStream(out);
        oOut.writeObject(obj);
        
        ObjectInputStream oIn = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
        return (T) oIn.readObject();
    }
}
