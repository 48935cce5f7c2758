/*
 * A tree list fragment that lets the user mark entries by tapping their checkboxes or dragging
 * across rows, and shows a command bar over the marked set. Each Markable entry's own flag and
 * markedItems are kept in step by every path that changes a mark: the check listener, markRange,
 * clearMarks, rebuildMarkedItems and the touch handling in MarkingListView. MarkingListView finds
 * the fragment through the tag set in onViewCreated. Refreshes go through pendingRefresh on the
 * main handler, so they only run between onResume and onPause. Closing the command bar through
 * MarkingCallback clears every mark.
 */
package com.elnerel.PM.Fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.elnerel.PM.CoreObjects.TreeList;
import com.elnerel.PM.Utils.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import com.elnerel.PM.R;
import androidx.core.content.ContextCompat;

import app.base.BaseApplication;
import app.cert.ListItem;

public abstract class MarkingEntryList<LE extends ListItem> extends TreeListFragment<LE>
{
  /**
   * Set to null by MarkingCallback.onCommandClosed once the bar has closed.
   */
  public CommandModePopup actionMode;
  public MarkingCallback markingCallback;
  /**
   * Holds exactly the entries whose Markable flag is set; callers that flip a flag must add or
   * remove the entry here as well.
   */
  public final EntryList markedItems = new EntryList();

  public final CompoundButton.OnCheckedChangeListener checkedChangeListener = (button, checked) -> onItemChecked(button, checked);

  /**
   * Non-null only between onResume and onPause.
   */
  public Runnable pendingRefresh;

  private void runRefresh()
  {
    refreshList();
  }

  /**
   * Does nothing while paused, because pendingRefresh is then null. Removing the runnable before
   * posting it means several calls in one pass leave only one refresh queued.
   */
  public void scheduleRefresh()
  {
    if (this.pendingRefresh != null)
    {
      BaseApplication.mainHandler.removeCallbacks(this.pendingRefresh);
      BaseApplication.mainHandler.post(this.pendingRefresh);
    }
  }

  public void finishActionMode()
  {
    if (this.actionMode != null)
      this.actionMode.dismiss2();
  }

  /**
   * Marks every markable row. Collapsed groups are expanded first. The loop reads the live size,
   * so rows inserted by an expansion are visited too and nested groups open as well.
   */
  public void rebuildMarkedItems()
  {
    int i = 0;
    int j = 0;
    int k = this.entries.size();
    while (j < this.entries.size())
    {
      ListItem entry = this.entries.get(j);
      if ((entry instanceof TreeList.Entry))
      {
        TreeList.Entry group = (TreeList.Entry)entry;
        if (!group.isExpanded())
          expandFolder(group);
      }
      j++;
    }

    // k still holds the size from before expansion; the adapter is notified only if rows were
    // added, so its count includes them before it is read.
    if (k != this.entries.size())
      notifyDataChanged();
    Adapter adapter = this.listView.getAdapter();
    this.markedItems.clear();
    // Counts adapter rows rather than entries, so only rows the adapter shows get marked.
    k = adapter.getCount();
    this.markedItems.ensureCapacity(k);
    while (i < k)
    {
      ListItem item = (ListItem)adapter.getItem(i);
      if ((item instanceof Markable))
      {
        ((Markable)item).setMarked(true);
        this.markedItems.add((LE)item);
      }
      i++;
    }
    notifyDataChanged();
    scheduleRefresh();
  }

  /**
   * Sets every descendant of an expanded group to the given mark. Descendants are the run of
   * entries after the group with an indent at least one deeper. For example, a group at level 1
   * with following levels 2, 3, 2, 1 covers three rows, and the loop stops at the next level 1.
   */
  public final void markRange(TreeList.Entry group, boolean marked)
  {
    if ((!group.hasChildren()) || (!group.isExpanded()))
      return;
    int size = entries.size();
    int childLevel = group.indentLevel + 1;
    int first = this.listView.getFirstVisiblePosition();
    int last = this.listView.getLastVisiblePosition();
    int index = entries.indexOf(group);
    // the group's children follow it at a deeper level
    while (++index < size)
    {
      LE entry = this.entries.get(index);
      if (entry.indentLevel < childLevel)
        return;
      if ((entry instanceof Markable))
      {
        Markable markable = (Markable)entry;
        if (markable.isMarked() != marked)
        {
          markable.setMarked(marked);
          if (marked)
            this.markedItems.add(entry);
          else
            this.markedItems.remove(entry);
          // Only rows on screen are redrawn; rows off screen pick up the new state when they are
          // bound again.
          if ((index >= first) && (index <= last))
            refreshEntry(entry);
        }
      }
    }
  }

  public void clearMarks()
  {
    // few marks are refreshed row by row, many by refreshing the whole list
    boolean refreshRows = this.markedItems.size() < 10;
    // Iterates a copy because markedItems is emptied before the flags are reset. With 9 marks
    // there are 9 row refreshes; with 10, one notifyDataChanged.
    ArrayList marked = (EntryList)this.markedItems.clone();
    this.markedItems.clear();
    Iterator iterator = marked.iterator();
    while (iterator.hasNext())
    {
      LE entry = (LE)iterator.next();
      ((Markable)entry).setMarked(false);
      if (refreshRows)
        refreshEntry(entry);
    }
    if (!refreshRows)
      notifyDataChanged();
  }

  /**
   * Hook called when a checkbox drag ends on ACTION_UP or ACTION_CANCEL.
   */
  public void onDispatchDone()
  {
  }

  public final void onItemChecked(CompoundButton button, boolean checked)
  {
    // The holder was put on the checkbox as its tag in MarkingAdapter.createView.
    ListItem.ViewHolder holder = (ListItem.ViewHolder)button.getTag();
    onMarkChanged((LE)holder.item, checked);
  }

  /**
   * Keeps the entry's mark and markedItems in step and rebuilds the command bar. Subclasses that
   * keep their own bookkeeping override it without calling super.
   */
  protected void onMarkChanged(LE entry, boolean checked)
  {
    // The comparison makes repeat notifications harmless. onTouch and drag marking call setMarked
    // before setChecked, so the listener then finds the flag already equal and adds nothing twice.
    if ((entry instanceof Markable) && ((Markable)entry).isMarked() != checked)
    {
      ((Markable)entry).setMarked(checked);
      if (checked)
        this.markedItems.add(entry);
      else
        this.markedItems.remove(entry);
      refreshList();
    }
  }

  /**
   * Called when the command bar over the marked entries has closed and the marks are cleared.
   */
  protected void onCommandModeEnded()
  {
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Dropping the reference makes later scheduleRefresh calls no-ops until the next resume.
    BaseApplication.mainHandler.removeCallbacks(this.pendingRefresh);
    this.pendingRefresh = null;
  }

  @Override
  public void onResume()
  {
    // Created before super.onResume, so refreshes scheduled during resume are not dropped.
    this.pendingRefresh = () -> runRefresh();
    super.onResume();
  }

  /**
   * Rebuilds the command bar from markedItems, closing it when nothing is marked.
   */
  protected abstract void refreshList();

  @Override
  protected EntryAdapter createAdapter()
  {
    return new MarkingAdapter();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // MarkingListView reads this tag to reach the fragment and its markedItems.
    this.listView.setTag(this);
  }

  /**
   * Row root that can draw a mark indicator over the right third of its clip area.
   */
  public static class MarkingViewRoot extends CheckableRelativeLayout
  {
    /**
     * One Rect shared by every instance and refilled on each draw.
     */
    public static final Rect clipRect = new Rect();
    public GradientDrawable indicator;

    public MarkingViewRoot(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public void drawIndicator(Canvas canvas)
    {
      // The drawable is loaded once per view and then reused.
      if (this.indicator == null)
        this.indicator = ((GradientDrawable)ContextCompat.getDrawable(getContext(), R.drawable.mark_indicator));
      Rect rect = clipRect;
      canvas.getClipBounds(rect);
      // Keeps the right third: a clip running from 0 to 300 gives 200 to 300.
      rect.left = (rect.right - rect.width() / 3);
      this.indicator.setBounds(rect);
      this.indicator.draw(canvas);
    }
  }

  public class MarkingAdapter extends EntryAdapter
  {
    public MarkingAdapter()
    {
      super();
    }

    @Override
    protected View createView(LE entry, ViewGroup parent)
    {
      View view = super.createView(entry, parent);
      ListItem.ViewHolder holder = (ListItem.ViewHolder)view.getTag();
      if (holder.checkBox != null)
      {
        holder.checkBox.setTag(holder);
        holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
        // Drag marking is wired only for markable entries, and only when the list view implements
        // OnTouchListener, as MarkingListView does.
        if ((entry instanceof MarkingEntryList.Markable))
        {
          parent = listView;
          if ((parent instanceof View.OnTouchListener))
            holder.checkBox.setOnTouchListener((View.OnTouchListener)parent);
        }
      }
      return view;
    }
  }

  /**
   * dragState is -1 when there is no drag, 0 while a drag unmarks and 1 while it marks. lastIndex
   * is the child index, not the adapter position, of the last row the drag handled.
   */
  public static class MarkingListView extends ListView
    implements View.OnTouchListener
  {
    public final Rect hitRect = new Rect();
    public int lastIndex;
    public int dragState = -1;

    public MarkingListView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      // 1 is View.SCROLLBAR_POSITION_LEFT.
      setVerticalScrollbarPosition(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
      // While a drag is active, every event is handled here and never passed to super, so the list
      // neither scrolls nor clicks.
      if (this.dragState >= 0)
      {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP)
        {
          if (action == MotionEvent.ACTION_MOVE)
          {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int count = getChildCount();
            // Searches the visible children from last to first for the row under the finger; if
            // none is hit, nothing changes.
            while (count > 0)
            {
              int index = count - 1;
              getChildAt(index).getHitRect(this.hitRect);
              if (this.hitRect.contains(x, y))
              {
                // apply the drag's mark state to every row passed since the last move
                boolean mark = this.dragState == 1;
                MarkingEntryList list = (MarkingEntryList)getTag();
                boolean changed = false;
                // Moves one row at a time so that fast moves skip no rows. From lastIndex 2 to
                // index 5, rows 3, 4 and 5 are set; the starting row was already handled.
                while (this.lastIndex != index)
                {
                  if (this.lastIndex < index)
                    this.lastIndex++;
                  else
                    this.lastIndex--;
                  ListItem.ViewHolder holder = (ListItem.ViewHolder)getChildAt(this.lastIndex).getTag();
                  ListItem entry = holder.item;
                  if ((entry instanceof MarkingEntryList.Markable))
                  {
                    MarkingEntryList.Markable markable = (MarkingEntryList.Markable)entry;
                    if (markable.isMarked() != mark)
                    {
                      markable.setMarked(mark);
                      holder.checkBox.setChecked(mark);
                      if (mark)
                        list.markedItems.add(holder.item);
                      else
                        list.markedItems.remove(holder.item);
                      changed = true;
                    }
                  }
                }
                if (changed)
                  list.scheduleRefresh();
                return false;
              }
              count = index;
            }
            return false;
          }
          // Events other than MOVE, UP and CANCEL are swallowed; UP and CANCEL fall through and
          // end the drag.
          if (action != MotionEvent.ACTION_CANCEL)
            return false;
        }
        this.dragState = -1;
        ((MarkingEntryList)getTag()).onDispatchDone();
        return false;
      }
      return super.dispatchTouchEvent(event);
    }

    /**
     * On ACTION_DOWN over a markable row's checkbox, toggles it and starts a drag that applies the
     * new state to rows passed later. It always returns true, which consumes the touch so the
     * checkbox's own click handling does not toggle it a second time.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        CompoundButton button = (CheckBox)view;
        ListItem.ViewHolder holder = (ListItem.ViewHolder)view.getTag();
        ListItem entry = holder.item;
        if ((entry instanceof MarkingEntryList.Markable))
        {
          MarkingEntryList.Markable markable = (MarkingEntryList.Markable)entry;
          boolean wasChecked = button.isChecked();
          markable.setMarked(!wasChecked);
          button.setChecked(!wasChecked);
          this.dragState = wasChecked ? 0 : 1;
          MarkingEntryList list = (MarkingEntryList)getTag();
          if (!wasChecked)
            list.markedItems.add(holder.item);
          else
            list.markedItems.remove(holder.item);
          // Toggling a group applies the same state to its expanded descendants.
          if ((markable instanceof TreeList.Entry))
            list.markRange((TreeList.Entry)markable, !wasChecked);
          list.scheduleRefresh();
          // find the touched row among the visible children
          this.lastIndex = getChildCount();
          int previous;
          do
          {
            previous = this.lastIndex;
            this.lastIndex = previous - 1;
          }
          while ((previous > 0) && (getChildAt(this.lastIndex) != holder.itemView));
          return true;
        }
      }
      return true;
    }
  }

  /**
   * Closing the bar first drops the actionMode reference, then clears every mark, then calls the
   * subclass hook.
   */
  public abstract class MarkingCallback extends ActionItemBar.ItemListenerAdapter
  {
    @Override
    public void onCommandClosed()
    {
      MarkingEntryList.this.actionMode = null;
      MarkingEntryList.this.clearMarks();
      MarkingEntryList.this.onCommandModeEnded();
    }
  }

  /**
   * State that a list entry needs in order to be marked; marks are stored on the entry itself.
   */
  public static abstract interface Markable
  {
    public abstract boolean isMarked();

    public abstract void setMarked(boolean marked);
  }
}
