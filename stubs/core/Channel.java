// Stand-in for an outside library's channel type that app.callback hands on; only release() is called.
package core;

public interface Channel {
	void release();
}
