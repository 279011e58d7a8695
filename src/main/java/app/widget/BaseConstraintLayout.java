package app.widget;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent2 {

    public static boolean enabled;

    /**
     * Passes the given context and a null attribute set, so a subclass must not rely on attributes
     * being available from the superclass.
     */
    protected BaseConstraintLayout(Context context) {
        super(context, null);
    }

}
