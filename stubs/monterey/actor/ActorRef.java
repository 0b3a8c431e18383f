// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

import java.io.Serializable;

/** The address of an actor; it travels inside messages, so it is Serializable. */
public interface ActorRef extends Serializable {
}
