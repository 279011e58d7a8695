package app.widget;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent2 {

    public static boolean enabled;

    /**
     * Passes null for both the context and the attribute set, so a subclass must not rely on
     * either being available from the superclass.
     */
    protected BaseConstraintLayout() {
        super(null, null);
    }

}
