// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.venue.management;

import monterey.actor.ActorRef;

/** An ActorRef that is its id: two refs with the same id are equal. */
public class BasicActorRef implements ActorRef {
    private static final long serialVersionUID = 1L;

    private final String id;

    public BasicActorRef(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicActorRef && id.equals(((BasicActorRef) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
