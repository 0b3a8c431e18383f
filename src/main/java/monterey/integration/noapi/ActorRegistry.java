package monterey.integration.noapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;

/**
 * The actor contexts of this process by ref, so that a callback proxy read back from bytes can
 * find the context of the actor that it belongs to.
 */
public class ActorRegistry {
    private static final ActorRegistry INSTANCE = new ActorRegistry();

    private final Map<ActorRef, ActorContext> contexts = new ConcurrentHashMap<ActorRef, ActorContext>();

    public static ActorRegistry getInstance() {
        return INSTANCE;
    }

    public void registerActorContext(ActorRef ref, ActorContext context) {
        contexts.put(ref, context);
    }

    ActorContext getActorContext(ActorRef ref) {
        return contexts.get(ref);
    }
}
