/*
 * Stand-in for it.sephiroth.android.library.widget.HListView from sephiroth74's horizontal list view library
 * (it.sephiroth.android.library.horizontallistview:hlistview). No package registry serves that library. This file
 * was written for this project from the app's callers and does not copy the original source.
 *
 * It is a simple, working horizontal list. Its public API is only what the app calls: the three constructors (so
 * that layouts can inflate it), setAdapter, setSelector(Drawable) and setSelector(int). setFocusable(boolean) is
 * overridden. setOnItemClickListener and setOnItemLongClickListener come from AdapterView.
 *
 * How it works:
 * - It creates one child view per adapter item with ListAdapter.getView. It does this on setAdapter and again on
 *   each DataSetObserver notification, passing the old child at the same position as convertView when the item
 *   view type matches. There is no recycling beyond that, and every item stays attached.
 * - It measures the items and lays them out from left to right. The content scrolls horizontally with View.scrollTo:
 *   dragging with a finger scrolls and flings, and moving the selection with the D-pad scrolls the selected item
 *   into view.
 * - Focus: the list itself takes focus, and its items cannot (FOCUS_BLOCK_DESCENDANTS). It is focusable only while
 *   it has items, and only while focusability has not been switched off with setFocusable(false). While the list is
 *   focused, the selected item is marked selected and the selector drawable is drawn behind it. D-pad left/right
 *   moves the selection; at either end the key goes unhandled, so focus can leave the list. Centre/enter clicks the
 *   selected item, and a long press of centre/enter long-clicks it.
 * - Touch: each item gets click and long-click listeners. A tap, or performClick() on an item view, calls the item
 *   click listener with (this list, item view, position, adapter.getItemId(position)). A long press, or
 *   performLongClick(), calls the item long-click listener.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

public class HListView extends AdapterView<ListAdapter> {

    private static final int INVALID_POSITION = -1;

    private ListAdapter adapter;
    /** The item view type of each child, as the adapter gave it when the child was made. */
    private int[] childViewTypes = new int[0];
    private int selectedPosition = INVALID_POSITION;
    private Drawable selector;
    /** Focusability as the app wants it. The list is focusable only when this is true and it has items. */
    private boolean desiredFocusable = true;
    private boolean scrollToSelectedOnLayout;
    /** Right edge of the last item, in content coordinates, from the last layout pass. */
    private int contentRight;
    /** True between the centre/enter key going down and coming up, unless a long press used the key. */
    private boolean centreKeyDown;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean beingDragged;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = indexOfChild(v);
            if (position < 0 || adapter == null) {
                return;
            }
            if (position != selectedPosition) {
                selectedPosition = position;
                updateChildSelectedStates();
                invalidate();
            }
            performItemClick(v, position, adapter.getItemId(position));
        }
    };

    private final OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = indexOfChild(v);
            return position >= 0 && adapter != null && performItemLongClick(v, position, adapter.getItemId(position));
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        applyFocusable();
    }

    // ---------------------------------------------------------------- adapter and children

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        removeAllViewsInLayout();
        childViewTypes = new int[0];
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        selectedPosition = INVALID_POSITION;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        rebuildChildren();
    }

    /** Makes one child per adapter item, in order, reusing the old child at the same position where the type allows. */
    private void rebuildChildren() {
        int count = adapter == null ? 0 : adapter.getCount();
        View[] oldChildren = new View[getChildCount()];
        for (int i = 0; i < oldChildren.length; i++) {
            oldChildren[i] = getChildAt(i);
        }
        int[] oldTypes = childViewTypes;
        removeAllViewsInLayout();

        int[] types = new int[count];
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            types[position] = type;
            View convertView = null;
            if (position < oldChildren.length && type != Adapter.IGNORE_ITEM_VIEW_TYPE
                    && oldTypes[position] == type) {
                convertView = oldChildren[position];
            }
            View child = adapter.getView(position, convertView, this);
            addItemView(child);
        }
        childViewTypes = types;

        if (count == 0) {
            selectedPosition = INVALID_POSITION;
        } else if (selectedPosition >= count) {
            selectedPosition = count - 1;
        } else if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        applyFocusable();
        updateChildSelectedStates();
        requestLayout();
        invalidate();
    }

    private void addItemView(View child) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        addViewInLayout(child, -1, params, true);
        // This replaces any click or long-click listener the adapter set on the item's root view.
        // The library's list handles touches itself and leaves such listeners in place, so there a
        // listener set on the item would take the tap instead.
        child.setOnClickListener(itemClickListener);
        child.setOnLongClickListener(itemLongClickListener);
    }

    /** Items inflated without a parent get wrap-content width and the list's height. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    // ---------------------------------------------------------------- measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int availableHeight = Math.max(0, heightSize - verticalPadding);

        int contentWidth = 0;
        int maxChildHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = child.getLayoutParams();
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec;
            if (params.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else if (params.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = Math.max(maxChildHeight + verticalPadding, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
            // Items that match the list's height get the height the list has now settled on.
            int innerHeight = Math.max(0, height - verticalPadding);
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE
                        && child.getLayoutParams().height == LayoutParams.MATCH_PARENT
                        && child.getMeasuredHeight() != innerHeight) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
                }
            }
        }
        int width = resolveSize(Math.max(contentWidth + getPaddingLeft() + getPaddingRight(),
                getSuggestedMinimumWidth()), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int top = getPaddingTop();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            child.layout(x, top, x + width, top + child.getMeasuredHeight());
            x += width;
        }
        contentRight = x;
        if (getScrollX() != clampScrollX(getScrollX())) {
            scrollTo(clampScrollX(getScrollX()), 0);
        }
        if (scrollToSelectedOnLayout) {
            scrollToSelectedOnLayout = false;
            scrollToShow(selectedPosition);
        }
    }

    private int maxScrollX() {
        return Math.max(0, contentRight + getPaddingRight() - getWidth());
    }

    private int clampScrollX(int x) {
        return Math.max(0, Math.min(x, maxScrollX()));
    }

    /** Scrolls just far enough for the item at position to be fully in view (at once, not animated). */
    private void scrollToShow(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        if (isLayoutRequested() || getWidth() == 0) {
            scrollToSelectedOnLayout = true;
            return;
        }
        View child = getChildAt(position);
        int scrollX = getScrollX();
        int leftLimit = child.getLeft() - getPaddingLeft();
        int rightLimit = child.getRight() + getPaddingRight() - getWidth();
        if (leftLimit < scrollX) {
            scrollX = leftLimit;
        } else if (rightLimit > scrollX) {
            scrollX = rightLimit;
        }
        scroller.forceFinished(true);
        scrollTo(clampScrollX(scrollX), 0);
    }

    // ---------------------------------------------------------------- selection, focus and selector

    private void moveSelection(int position) {
        selectedPosition = position;
        updateChildSelectedStates();
        scrollToShow(position);
        invalidate();
    }

    private View selectedChild() {
        return selectedPosition >= 0 && selectedPosition < getChildCount() ? getChildAt(selectedPosition) : null;
    }

    /** The selected item shows as selected only while the list has focus. */
    private void updateChildSelectedStates() {
        boolean show = isFocused();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(show && i == selectedPosition);
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        desiredFocusable = focusable;
        applyFocusable();
    }

    private void applyFocusable() {
        super.setFocusable(desiredFocusable && getChildCount() > 0);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            if (selectedPosition == INVALID_POSITION && getChildCount() > 0) {
                selectedPosition = 0;
            }
            scrollToShow(selectedPosition);
        } else {
            centreKeyDown = false;
        }
        updateChildSelectedStates();
        invalidate();
    }

    public void setSelector(Drawable drawable) {
        if (selector != null) {
            selector.setCallback(null);
            unscheduleDrawable(selector);
        }
        selector = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        invalidate();
    }

    public void setSelector(int resId) {
        setSelector(getContext().getDrawable(resId));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == selector || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selector != null && selector.isStateful() && selector.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (selector != null) {
            selector.jumpToCurrentState();
        }
    }

    /** Draws the selector behind the selected item while the list has focus, then the items. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The library's list, like ListView, also draws the selector under an item pressed by
        // touch. Here it is drawn only while the list has focus.
        View child = selectedChild();
        if (selector != null && child != null && isFocused()) {
            selector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            selector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    // ---------------------------------------------------------------- keys

    private static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int count = getChildCount();
        if (count > 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (selectedPosition > 0) {
                    moveSelection(selectedPosition - 1);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (selectedPosition < count - 1) {
                    moveSelection(selectedPosition + 1);
                    return true;
                }
            } else if (isConfirmKey(keyCode) && isEnabled() && selectedChild() != null) {
                if (event.getRepeatCount() == 0) {
                    centreKeyDown = true;
                    event.startTracking();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        View child = selectedChild();
        if (isConfirmKey(keyCode) && centreKeyDown && child != null && adapter != null) {
            if (performItemLongClick(child, selectedPosition, adapter.getItemId(selectedPosition))) {
                centreKeyDown = false;
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode)) {
            boolean wasDown = centreKeyDown;
            centreKeyDown = false;
            View child = selectedChild();
            if (wasDown && !event.isCanceled() && child != null && adapter != null) {
                performItemClick(child, selectedPosition, adapter.getItemId(selectedPosition));
                return true;
            }
            if (wasDown) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    // ---------------------------------------------------------------- touch scrolling

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void endDrag() {
        beingDragged = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void startDrag(float x) {
        beingDragged = true;
        lastX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                trackVelocity(event);
                if (!scroller.isFinished()) {
                    // A touch during a fling stops it and keeps the gesture for scrolling.
                    scroller.forceFinished(true);
                    startDrag(event.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!beingDragged && maxScrollX() > 0 && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                if (!beingDragged && maxScrollX() > 0 && Math.abs(x - downX) > touchSlop) {
                    startDrag(x);
                }
                if (beingDragged) {
                    int dx = (int) (lastX - x);
                    lastX -= dx;
                    scrollTo(clampScrollX(getScrollX() + dx), 0);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (beingDragged && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(getScrollX(), 0, -velocity, 0, 0, maxScrollX(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(clampScrollX(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }
}
