/*
 * Base for list adapters, adding nothing to android.widget.BaseAdapter.
 */
package app.base;

public abstract class BaseAdapter2 extends android.widget.BaseAdapter {

}
