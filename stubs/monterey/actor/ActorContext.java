// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

import java.io.Serializable;
import java.util.Map;

/** What the venue gives an actor: its own ref and the means to reach other actors. */
public interface ActorContext {
    void sendTo(ActorRef destination, Object payload);

    ActorRef getSelf();

    ActorRef lookupActor(String id);

    ActorRef newActor(ActorSpec spec);

    Map<String, ? extends Serializable> getConfigurationParams();

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);

    void terminate();
}
