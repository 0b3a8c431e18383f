// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

/** What comes with a delivered message. */
public interface MessageContext {
    /** The ref of the actor that sent the message. */
    ActorRef getSource();
}
