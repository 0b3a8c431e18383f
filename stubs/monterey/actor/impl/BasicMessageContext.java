// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor.impl;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;

public class BasicMessageContext implements MessageContext {
    private final ActorRef source;

    /** The topic is the one a published message came through; null for a direct send. */
    public BasicMessageContext(ActorRef source, String topic) {
        this.source = source;
    }

    @Override
    public ActorRef getSource() {
        return source;
    }
}
