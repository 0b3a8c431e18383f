// Stand-in for the actor venue's API, which this library runs inside and which is not served here.
package monterey.actor;

/** The venue's metrics for an actor; only named here. */
public interface MetricSupport {
}
