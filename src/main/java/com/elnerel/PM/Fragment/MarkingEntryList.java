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

import com.elnerel.PM.CoreObjects.GroupedList;
import com.elnerel.PM.Utils.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ActionMenus;
import unnamed.ActionModeBar;
import unnamed.DrawableIds;
import unnamed.ListEntry;
import unnamed.ResUtils;
import unnamed.UiThread;

/**
 * List fragment whose Markable entries can be marked by tapping or dragging over their checkboxes.
 * markedItems is kept in step with each entry's marked flag.
 */
public abstract class MarkingEntryList<LE extends ListEntry> extends EntryListFragment<LE>
{
  public ActionModeBar actionMode;
  public MarkingCallback markingCallback;
  public final EntryListFragment.EntryArrayList markedItems = new EntryListFragment.EntryArrayList();

  public final CompoundButton.OnCheckedChangeListener checkedChangeListener = (button, checked) -> onItemChecked(button, checked);

  /**
   * Non-null only between onResume2 and onPause2.
   */
  public Runnable pendingRefresh;

  private void runRefresh()
  {
    refreshList();
  }

  public void scheduleRefresh()
  {
    // Does nothing while paused. Removing before posting leaves at most one refresh queued,
    // however often this is called.
    if (this.pendingRefresh != null)
    {
      UiThread.handler.removeCallbacks(this.pendingRefresh);
      UiThread.handler.post(this.pendingRefresh);
    }
  }

  public void finishActionMode()
  {
    if (this.actionMode != null)
      this.actionMode.close();
  }

  /**
   * Marks every Markable entry, after expanding all groups so their children are in the adapter.
   */
  public void rebuildMarkedItems()
  {
    int i = 0;
    int j = 0;
    int k = this.entries.size();
    // The size is read again on each pass, so children added by an expansion are visited too.
    // Nested groups get expanded as well.
    while (j < this.entries.size())
    {
      ListEntry entry = (ListEntry)this.entries.get(j);
      if ((entry instanceof GroupedList.GroupEntry))
      {
        GroupedList.GroupEntry group = (GroupedList.GroupEntry)entry;
        if (!group.isExpanded())
          expandGroup(group);
      }
      j++;
    }

    // The list is notified here only when expanding actually added rows.
    if (k != this.entries.size())
      notifyEntriesChanged();
    Adapter adapter = this.listView.getAdapter();
    this.markedItems.clear();
    k = adapter.getCount();
    this.markedItems.ensureCapacity(k);
    while (i < k)
    {
      ListEntry item = (ListEntry)adapter.getItem(i);
      if ((item instanceof Markable))
      {
        ((Markable)item).setMarked(true);
        this.markedItems.add(item);
      }
      i++;
    }
    notifyEntriesChanged();
    scheduleRefresh();
  }

  /**
   * Sets the mark on a group's children, which follow it as a run of deeper entries. Nothing
   * happens if the group is collapsed or has no children.
   */
  public final void markRange(GroupedList.GroupEntry group, boolean marked)
  {
    if ((!group.hasChildren()) || (!group.isExpanded()))
      return;
    int size = entries.size();
    int childLevel = group.level + 1;
    int first = this.listView.getFirstVisiblePosition();
    int last = this.listView.getLastVisiblePosition();
    int index = entries.indexOf(group);
    // the group's children follow it at a deeper level
    while (++index < size)
    {
      ListEntry entry = (ListEntry)this.entries.get(index);
      // The first entry no shallower than the group ends the run. For a group at level 0, entries
      // at levels 1 and 2 are included and the next level-0 entry stops the loop.
      if (entry.level < childLevel)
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
          // Only rows currently on screen get redrawn.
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
    // A copy is iterated because markedItems is cleared before the entries are unmarked.
    ArrayList marked = (EntryListFragment.EntryArrayList)this.markedItems.clone();
    this.markedItems.clear();
    Iterator iterator = marked.iterator();
    while (iterator.hasNext())
    {
      ListEntry entry = (ListEntry)iterator.next();
      ((Markable)entry).setMarked(false);
      if (refreshRows)
        refreshEntry(entry);
    }
    if (!refreshRows)
      notifyEntriesChanged();
  }

  public void onDispatchDone()
  {
  }

  public final void onItemChecked(CompoundButton button, boolean checked)
  {
    ListEntry.ViewHolder holder = (ListEntry.ViewHolder)button.getTag();
    onMarkChanged(holder.entry, checked);
  }

  public void onMarkChanged(ListEntry entry, boolean checked)
  {
  }

  @Override
  public void onPause2()
  {
    super.onPause2();
    UiThread.handler.removeCallbacks(this.pendingRefresh);
    this.pendingRefresh = null;
  }

  @Override
  public void onResume2()
  {
    // Created before super.onResume2, so refreshes scheduled during resume are not dropped.
    this.pendingRefresh = () -> runRefresh();
    super.onResume2();
  }

  public abstract void refreshList();

  @Override
  public EntryListFragment.EntryViewFactory newViewFactory()
  {
    return new MarkingViewFactory();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // MarkingListView reads this tag to reach the fragment from its touch handling.
    this.listView.setTag(this);
  }

  public static class MarkingViewRoot extends CheckableRelativeLayout
  {
    /**
     * One rectangle is shared by all instances. It holds meaningful values only inside a single
     * drawIndicator call.
     */
    public static final Rect clipRect = new Rect();
    public GradientDrawable indicator;

    public MarkingViewRoot(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public void drawIndicator(Canvas canvas)
    {
      if (this.indicator == null)
        this.indicator = ((GradientDrawable)ResUtils.getDrawable(getContext(), DrawableIds.markIndicator));
      Rect rect = clipRect;
      canvas.getClipBounds(rect);
      // Covers the right third of the clip. For a clip from 0 to 300, the indicator spans 200 to
      // 300.
      rect.left = (rect.right - rect.width() / 3);
      this.indicator.setBounds(rect);
      this.indicator.draw(canvas);
    }
  }

  public class MarkingViewFactory extends EntryListFragment.EntryViewFactory
  {
    public MarkingViewFactory()
    {
      super();
    }

    @Override
    public View getView(ListEntry entry, ViewGroup parent)
    {
      View view = super.getView(entry, parent);
      ListEntry.ViewHolder holder = (ListEntry.ViewHolder)view.getTag();
      if (holder.checkBox != null)
      {
        // onItemChecked finds the entry through this tag.
        holder.checkBox.setTag(holder);
        holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
        if ((entry instanceof MarkingEntryList.Markable))
        {
          // Only Markable rows get the drag handler, and only when the list view is a
          // MarkingListView.
          parent = listView;
          if ((parent instanceof View.OnTouchListener))
            holder.checkBox.setOnTouchListener((View.OnTouchListener)parent);
        }
      }
      return view;
    }
  }

  public static class MarkingListView extends ListView
    implements View.OnTouchListener
  {
    public final Rect hitRect = new Rect();
    public int lastIndex;
    /**
     * -1 means no drag. 0 means the drag unmarks and 1 means it marks.
     */
    public int dragState = -1;

    public MarkingListView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      // 1 is SCROLLBAR_POSITION_LEFT.
      setVerticalScrollbarPosition(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
      // While dragging, every event is consumed here and nothing reaches the children, so the list
      // does not scroll.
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
            // Children are searched from the last to the first. A move that lands on no row
            // changes nothing.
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
                // Steps one row at a time toward the row under the finger. A fast move that skips
                // rows still marks every row in between.
                while (this.lastIndex != index)
                {
                  if (this.lastIndex < index)
                    this.lastIndex++;
                  else
                    this.lastIndex--;
                  ListEntry.ViewHolder holder = (ListEntry.ViewHolder)getChildAt(this.lastIndex).getTag();
                  ListEntry entry = holder.entry;
                  if ((entry instanceof MarkingEntryList.Markable))
                  {
                    MarkingEntryList.Markable markable = (MarkingEntryList.Markable)entry;
                    if (markable.isMarked() != mark)
                    {
                      markable.setMarked(mark);
                      holder.checkBox.setChecked(mark);
                      if (mark)
                        list.markedItems.add(holder.entry);
                      else
                        list.markedItems.remove(holder.entry);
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
          // Only UP and CANCEL end the drag. Any other action is swallowed.
          if (action != MotionEvent.ACTION_CANCEL)
            return false;
        }
        this.dragState = -1;
        ((MarkingEntryList)getTag()).onDispatchDone();
        return false;
      }
      return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      // A press on the checkbox of a Markable row toggles it and starts a drag that applies the
      // new state.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        CompoundButton button = (CheckBox)view;
        ListEntry.ViewHolder holder = (ListEntry.ViewHolder)view.getTag();
        ListEntry entry = holder.entry;
        if ((entry instanceof MarkingEntryList.Markable))
        {
          MarkingEntryList.Markable markable = (MarkingEntryList.Markable)entry;
          boolean wasChecked = button.isChecked();
          markable.setMarked(!wasChecked);
          button.setChecked(!wasChecked);
          this.dragState = wasChecked ? 0 : 1;
          MarkingEntryList list = (MarkingEntryList)getTag();
          if (!wasChecked)
            list.markedItems.add(holder.entry);
          else
            list.markedItems.remove(holder.entry);
          // A group's toggle carries over to its expanded children.
          if ((markable instanceof GroupedList.GroupEntry))
            list.markRange((GroupedList.GroupEntry)markable, !wasChecked);
          list.scheduleRefresh();
          // find the touched row among the visible children
          this.lastIndex = getChildCount();
          int previous;
          do
          {
            previous = this.lastIndex;
            this.lastIndex = previous - 1;
          }
          while ((previous > 0) && (getChildAt(this.lastIndex) != holder.rootView));
          return true;
        }
      }
      // Every touch is consumed, so the checkbox never toggles itself through its own click
      // handling.
      return true;
    }
  }

  public abstract class MarkingCallback extends ActionMenus.Callback
  {
    @Override
    public void onClosed()
    {
      // The bar reference is dropped before clearing, so finishActionMode cannot close it again.
      MarkingEntryList.this.actionMode = null;
      MarkingEntryList.this.clearMarks();
    }
  }

  public static abstract interface Markable
  {
    public abstract boolean isMarked();

    public abstract void setMarked(boolean marked);
  }
}
