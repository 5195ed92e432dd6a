/*
 * Keeps a stack of saved scroll positions for a RecyclerView, each a first-visible adapter
 * position plus that row's top offset. getRecyclerViewPosition captures the current position, push
 * or update stores it, and setRecyclerViewToPosition scrolls back to the top entry. The
 * constructor, clearStack and removePosition each put back a (0, 0) entry whenever the stack would
 * be left empty. The view's layout manager must be a LinearLayoutManager and must already be set
 * at construction, since it is cached then.
 */
package com.albevel.ffm;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Stack;

class RecyclerViewPositionStore
{
    public static class Position
    {
        private final int mItemPosition;
        private final int mItemTop;

        Position(int itemPosition, int itemTop)
        {
            mItemPosition = itemPosition;
            mItemTop = itemTop;
        }

        public int getItemPosition()
        {
            return mItemPosition;
        }

        public int getItemTop()
        {
            return mItemTop;
        }
    }

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    /**
     * Never left empty by these methods, so isStackEmpty returns false and updatePosition always
     * has a top entry to replace.
     */
    private final Stack<Position> mPositionStack;

    RecyclerViewPositionStore(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        mPositionStack = new Stack<>();
        mPositionStack.add(new Position(0,0));
    }

    public boolean isStackEmpty()
    {
        return mPositionStack.isEmpty();
    }

    public void clearStack()
    {
        mPositionStack.clear();
        mPositionStack.add(new Position(0,0));
    }

    public Position getPosition()
    {
        return mPositionStack.size() == 0 ? new Position(0, 0) : mPositionStack.get(mPositionStack.size()-1);
    }

    public void addPosition(Position position)
    {
        mPositionStack.push(position);
    }

    /**
     * From [(0,0), (12,-40)] this returns (12,-40) and leaves (0,0); popping that last entry
     * returns it and pushes a fresh (0,0).
     */
    public Position removePosition()
    {
        Position position = mPositionStack.pop();
        if(mPositionStack.size() == 0)
        {
            mPositionStack.add(new Position(0, 0));
        }
        return position;
    }

    /**
     * Replaces the top entry in place rather than pushing a new one.
     */
    public void updatePosition(Position position)
    {
        mPositionStack.set(mPositionStack.size()-1, position);
    }

    public Position getRecyclerViewPosition()
    {
        int itemPosition = mLayoutManager.findFirstVisibleItemPosition();
        View itemView = mLayoutManager.getChildAt(0);
        // The offset is measured from the padded edge, as scrollToPositionWithOffset expects: a
        // top of 10 with 16 of padding gives -6. With no children, the offset is 0.
        int itemTop = itemView != null ? itemView.getTop() - mLayoutManager.getPaddingTop() : 0;
        return new Position(itemPosition, itemTop);
    }

    public void setRecyclerViewToPosition()
    {
        Position position = getPosition();
        ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position.getItemPosition(), position.getItemTop());
    }

    public int getFirstVisiblePosition(RecyclerView recyclerView)
    {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition(RecyclerView recyclerView)
    {
        return mLayoutManager.findLastVisibleItemPosition();
    }
}
