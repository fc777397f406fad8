/*
 * Draws a list divider for a RecyclerView in a LinearLayoutManager orientation. The constructor
 * reads the drawable once from the theme's listDivider attribute. getItemOffsets reserves size()
 * pixels after every item, and onDraw paints the drawable past each child's bottom (vertical) or
 * right (horizontal) edge. With no drawable in the theme, both reserve and draw nothing.
 */
package android.nearby.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the items of a list in the given
 * LinearLayoutManager orientation.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable divider;

    private final int orientation;

    public DividerDecoration(Context context, int orientation)
    {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        this.orientation = orientation;
    }

    private int size()
    {
        // Thickness along the list axis, never below 1. A drawable with intrinsic height 0, or -1
        // for no intrinsic size, still gets a one-pixel line. The result is 0 only when there is
        // no drawable.
        return divider == null ? 0 : Math.max(1, orientation == LinearLayoutManager.VERTICAL ? divider.getIntrinsicHeight()
                : divider.getIntrinsicWidth());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider starts bottomMargin pixels below the child and spans the parent's
                // width inside its left and right padding.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + size());
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + size(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            // Every visible child is drawn after, the last one included, matching getItemOffsets,
            // which adds the gap to every item.
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the trailing side gets the gap: bottom for vertical lists, right for horizontal
            // ones.
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }
}
