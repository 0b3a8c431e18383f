// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

/**
 * An actor hosted by a venue: init is called once with its context, then onMessage for each
 * message sent to it.
 */
public interface Actor {
    void init(ActorContext context);

    void onMessage(Object payload, MessageContext messageContext);
}
