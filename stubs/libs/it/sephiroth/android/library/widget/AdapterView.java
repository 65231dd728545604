/*
 * Stand-in for it.sephiroth.android.library.widget.AdapterView from sephiroth74's horizontal list view library
 * (it.sephiroth.android.library.horizontallistview:hlistview). No package registry serves that library. This file
 * was written for this project from the app's callers and does not copy the original source.
 *
 * The app uses this class only as the type of the `parent` argument and through its nested listener interfaces,
 * which it attaches to an HListView. Only those members are here, plus the package-private helpers that HListView
 * uses to call the listeners.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    /** Called when an item of the list is clicked (a touch tap or the D-pad centre/enter key). */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Called when an item of the list is long-pressed. Returns true if the long press was consumed. */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the adapter that supplies this view's items. */
    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** Calls the item click listener, if there is one. Returns true if a listener was called. */
    boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        onItemClickListener.onItemClick(this, view, position, id);
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
        return true;
    }

    /** Calls the item long-click listener, if there is one. Returns what the listener returned. */
    boolean performItemLongClick(View view, int position, long id) {
        if (onItemLongClickListener == null) {
            return false;
        }
        boolean handled = onItemLongClickListener.onItemLongClick(this, view, position, id);
        if (handled && view != null) {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }
}
