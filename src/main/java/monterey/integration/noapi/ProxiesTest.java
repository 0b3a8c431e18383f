/*
 * Drives a ProxyClient against a ProxyServiceActor over an in-process Comms, with a
 * ConcurrentHashMap as the service's delegate. The tests cover returned results, routed
 * exceptions, a missing delegate, correlation of replies under concurrent load and the client's
 * timeout. setUp gives each test method a fresh Comms, map, service and client. Every client is
 * its own actor, and all of its incoming messages go to ProxyClient.onResponse. Calls are written
 * as Map methods looked up by reflection, with invoke taking the Method and its argument array.
 */
package monterey.integration.noapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.util.Throwables2;
import monterey.venue.management.BasicActorRef;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests the ProxyClient and ProxyServiceActor are coordinating within
 * a venue.
 */
public class ProxiesTest {
    private static final Logger LOG = new LoggerFactory().getLogger(ProxiesTest.class);
    
    /**
     * TIMEOUT_MS bounds the wait for the smaller concurrent test. LONG_TIMEOUT_MS is the timeout
     * given to each ProxyClient, and bounds the wait for the stress test.
     */
    private static final long TIMEOUT_MS = 10*1000;
    private static final long LONG_TIMEOUT_MS = 60*1000;

    private ProxyServiceActor proxyServiceActor;
    private ProxyClient proxyClient;
    private Comms comms;
    /**
     * Every client from newProxyClient() sends to this ref, so in the stress test all ten clients
     * share the one service and map.
     */
    private ActorRef serverRef = new BasicActorRef("myServerRef");
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        comms = new Comms();

        // A new map for each method, so size() in the first test counts only that test's own put.
        final Map<Object,Object> delegate = new ConcurrentHashMap<Object,Object>();
        
        proxyServiceActor = newProxyService(delegate, serverRef);
        proxyClient = newProxyClient();
    }

    @SuppressWarnings("serial")
    @Test()
    public void testInvocationOnClientRoutedToServerAndResponseRoutedBack() throws Throwable {
        // put adds one entry to the empty map, so the following size() returns 1.
        proxyClient.invoke(Map.class.getMethod("put", Object.class, Object.class), new Object[] {"a", "a"});
        Object val = proxyClient.invoke(Map.class.getMethod("size"), new Object[] {});
        Assert.assertEquals(val, 1);
    }

    /**
     * Tests exceptions from the service are handled appropriately.
     */
    @SuppressWarnings("serial")
    @Test()
    public void testInvocationOnClientRoutedToServerAndExceptionRoutedBack() throws Throwable {
        try {
            // ConcurrentHashMap refuses null keys with NullPointerException, which the test
            // expects to reach the client as a thrown exception.
            proxyClient.invoke(Map.class.getMethod("put", Object.class, Object.class), new Object[] {null, null});
            Assert.fail("put with a null key returned normally instead of throwing");
        } catch (Exception e) {
            // the map's NPE may arrive wrapped in another exception,
            // so we look for it in the cause chain:
            NullPointerException cause = (NullPointerException) Throwables2.getFirstThrowableOfType(e, NullPointerException.class);
            if (cause == null) {
                // Any other failure is rethrown so the test reports it instead of passing.
                throw e;
            }
        }
    }

    /**
     * Tests an exception is thrown when the service has no delegate.
     */
    @SuppressWarnings({"serial"})
    @Test(expectedExceptions=NullPointerException.class)
    public void testExceptionWhenNoDelegateSet() throws Throwable {
        // With the delegate removed the service has nothing to call size() on; the test expects
        // NullPointerException at the client.
        proxyServiceActor.clearDelegate();
        proxyClient.invoke(Map.class.getMethod("size"), new Object[] {});
    }

    /**
     * Tests multiple concurrent calls by the client are routed correctly on response.
     */
    @SuppressWarnings({"serial"})
    @Test()
    public void testConcurrentCallsFromClientHaveResponsesCorrectlyCorrelated() throws Throwable {
        final int NUM_CONCURRENT_CALLS = 100;
        ExecutorService executor = Executors.newCachedThreadPool();
        final List<Throwable> throwables = new CopyOnWriteArrayList<>();
        try {
            for (int i=0; i<NUM_CONCURRENT_CALLS; i++) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each task uses its own key as the value, so a reply delivered to the
                            // wrong call would show up as a mismatch in get. If two tasks drew the
                            // same id, both store that same id as the value, so get still returns
                            // it and the clash does not fail the test.
                            String myid = IdGenerator.makeRandomId(4);
                            proxyClient.invoke(Map.class.getMethod("put", Object.class, Object.class), new Object[] {myid, myid});
                            Object response = proxyClient.invoke(Map.class.getMethod("get", Object.class), new Object[] {myid});
                            Assert.assertEquals(response, myid);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag; interruptions come from shutdownNow
                            // after a failed wait and are not counted as failures.
                            Thread.currentThread().interrupt();
                        } catch (Throwable t) {
                            LOG.error(t, "Error invoking method from client");
                            // Failures are collected here because an exception thrown in a
                            // submitted task would otherwise stay in its unused Future.
                            throwables.add(t);
                        }
                    }});
            }

            // shutdown lets the queued tasks finish; awaitTermination then waits up to TIMEOUT_MS
            // for all 100 of them.
            executor.shutdown();
            Assert.assertTrue(executor.awaitTermination(TIMEOUT_MS, TimeUnit.MILLISECONDS), "calls did not finish in time");
            
            if (throwables.size() > 0) {
                // Only the first collected failure is rethrown; the others are left in the log.
                throw throwables.get(0);
            }
        } finally {
            // Interrupts any tasks still running if the wait timed out or an assertion failed.
            executor.shutdownNow();
        }
    }


    /**
     * Tests multiple concurrent calls by several clients are routed correctly on response.
     */
    @SuppressWarnings({"serial"})
    @Test()
    public void testStressConcurrentCallsFromClientHaveResponsesCorrectlyCorrelated() throws Throwable {
        // 1000 rounds over 10 clients gives 10,000 tasks, each doing a put and a get, run on 100
        // threads.
        final int NUM_CONCURRENT_CALLS = 1000;
        final int NUM_CONCURRENT_CLIENTS = 10;
        ExecutorService executor = Executors.newFixedThreadPool(100);
        final List<Throwable> throwables = new CopyOnWriteArrayList<>();
        // Ten separate client actors, each with its own random source ref and proxy id, all
        // calling the same service.
        List<ProxyClient> proxyClients = new ArrayList<ProxyClient>();
        for (int i=0; i<NUM_CONCURRENT_CLIENTS; i++) {
            proxyClients.add(newProxyClient());
        }
        try {
            for (int i=0; i<NUM_CONCURRENT_CALLS; i++) {
                for (int j=0; j<NUM_CONCURRENT_CLIENTS; j++) {
                    final ProxyClient pc = proxyClients.get(j);
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Longer ids than in the smaller test, since 10,000 ids are drawn
                                // here instead of 100.
                                String myid = IdGenerator.makeRandomId(8);
                                pc.invoke(Map.class.getMethod("put", Object.class, Object.class), new Object[] {myid, myid});
                                Object response = pc.invoke(Map.class.getMethod("get", Object.class), new Object[] {myid});
                                Assert.assertEquals(response, myid);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            } catch (Throwable t) {
                                LOG.error(t, "Error invoking method from client "+pc);
                                throwables.add(t);
                            }
                        }});
                }
            }
    
            executor.shutdown();
            // Waits up to LONG_TIMEOUT_MS for all 10,000 tasks to finish.
            Assert.assertTrue(executor.awaitTermination(LONG_TIMEOUT_MS, TimeUnit.MILLISECONDS), "calls did not finish in time");
            
            if (throwables.size() > 0) {
                throw throwables.get(0);
            }
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Tests a call that gets no response within the client's timeout fails with TimeoutException.
     */
    @Test(expectedExceptions=TimeoutException.class)
    public void testTimeoutWhenServerDoesNotRespond() throws Throwable {
        ActorRef silentServerRef = new BasicActorRef("silentServerRef");
        // This actor ignores every message, so no response is ever sent back to the client.
        comms.initActor(silentServerRef, new Actor() {
            @Override
            public void init(ActorContext context) {
            }
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
            }
        });
        // The client gets a 100 ms timeout, so the call gives up quickly and is expected to throw
        // TimeoutException.
        newProxyClient(silentServerRef, 100).invoke(Map.class.getMethod("size"), new Object[] {});
    }

    private ProxyClient newProxyClient() {
        // The default client targets the shared service and uses LONG_TIMEOUT_MS.
        return newProxyClient(serverRef, LONG_TIMEOUT_MS);
    }

    private ProxyClient newProxyClient(final ActorRef serverRef, final long timeoutMs) {
        // Random suffixes give each client a distinct source ref and proxy id, so several clients
        // can live in one Comms without replacing each other.
        ActorRef sourceRef = new BasicActorRef("sourceRef" + IdGenerator.makeRandomId(8));
        final String proxyId = "proxy"+IdGenerator.makeRandomId(8);
        // The client is built inside init and carried out through the AtomicReference. init has
        // already run by the time initActor returns, so the get below is not null.
        final AtomicReference<ProxyClient> proxyClient = new AtomicReference<ProxyClient>();
        Actor clientActor = new Actor() {
            @Override
            public void init(ActorContext context) {
                proxyClient.set(new ProxyClient(context, Map.class, proxyId, serverRef, timeoutMs));
            }
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                // Every message this actor receives is treated as a reply to one of its client's
                // calls.
                proxyClient.get().onResponse(payload);
            }
        };
        comms.initActor(sourceRef, clientActor);
        return proxyClient.get();
    }
    
    private ProxyServiceActor newProxyService(Object delegate, ActorRef serverRef) {
        ProxyServiceActor proxyServiceActor = new ProxyServiceActor(delegate);
        // Registered under serverRef, where the default clients send their calls.
        comms.initActor(serverRef, proxyServiceActor);
        return proxyServiceActor;
    }
}
