// Stand-in for an outside library's event type that app.callback.ActionCallback receives.
package core;

public interface Event {
}
