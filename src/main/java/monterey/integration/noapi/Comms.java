/*
 * Wires actors together in one process with no venue. initActor records each actor under its ref
 * and runs its init with a context whose sendTo looks the destination up in that same map. It then
 * calls the destination's onMessage directly on the sending thread. Only sending, getSelf and
 * empty configuration are supported; the other context operations throw
 * UnsupportedOperationException.
 */
package monterey.integration.noapi;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MetricSupport;
import monterey.actor.impl.BasicMessageContext;

public class Comms {
    /**
     * Maps refs to actors and is filled by initActor; a ref that is initialised twice keeps only
     * the later actor.
     */
    Map<ActorRef, Actor> actors = new LinkedHashMap<ActorRef, Actor>();
    
    ActorContext initActor(ActorRef ref, Actor actor) {
        // The actor is registered before init runs, so messages sent to this ref during init
        // already find it.
        actors.put(ref, actor);
        BasicActorContext actorContext = new BasicActorContext(ref);
        try {
            actor.init(actorContext);
        } catch (Exception e) {
            // Checked exceptions from init come out wrapped in a RuntimeException; unchecked ones
            // are rethrown unchanged.
            throw Throwables.propagate(e);
        }
        return actorContext;
    }
    
    private class BasicActorContext implements ActorContext {
        private final ActorRef self;

        BasicActorContext(ActorRef self) {
            this.self = self;
        }
        
        @Override
        public void sendTo(ActorRef destination, Object payload) {
            try {
                // Delivery is synchronous: sendTo returns only after the receiver's onMessage
                // does, and the receiver sees this context's ref as the sender. A destination
                // never passed to initActor gives a null lookup and so a NullPointerException.
                actors.get(destination).onMessage(payload, new BasicMessageContext(self, null));
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }

        @SuppressWarnings("deprecation")
        public MetricSupport getMetricSupport() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ActorRef getSelf() {
            return self;
        }
        @Override
        public ActorRef lookupActor(final String id) {
            throw new UnsupportedOperationException();
        }
        @Override
        public ActorRef newActor(ActorSpec spec) {
            throw new UnsupportedOperationException();
        }
        @Override
        public Map<String, ? extends Serializable> getConfigurationParams() {
            // Always empty, so actors that read configuration see no parameters.
            return Collections.emptyMap();
        }
        @Override
        public void publish(String topic, Object payload) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void subscribe(String topic) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void unsubscribe(String topic) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void terminate() {
            throw new UnsupportedOperationException();
        }
    }
}
