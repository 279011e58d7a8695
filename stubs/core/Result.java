// Stand-in for an outside library's result type that app.callback.ResultErrorListener receives.
package core;

public interface Result {
}
