// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

/** Describes an actor to create; only named here. */
public interface ActorSpec {
}
