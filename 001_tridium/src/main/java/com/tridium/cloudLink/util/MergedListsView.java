package com.tridium.cloudLink.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.CursorException;

/**
 * A read-only view of several lists, one after the other, as a single list. The view is live:
 * it reads the lists on every access, so changes to them show through. It carries the context
 * given to the cursors made over it.
 */
public class MergedListsView<T>
  extends AbstractList<T>
{
  public MergedListsView(List<T> list, Context cursorContext)
  {
    lists.add(list);
    this.cursorContext = cursorContext;
  }

  /**
   * Appends a list to the end of the view.
   */
  public void addList(List<T> list)
  {
    lists.add(list);
  }

  @Override
  public T get(int index)
  {
    if (index < 0)
    {
      throw new IndexOutOfBoundsException("Index: " + index);
    }
    int offset = index;
    for (List<T> list : lists)
    {
      int size = list.size();
      if (offset < size)
      {
        return list.get(offset);
      }
      offset -= size;
    }
    throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
  }

  @Override
  public int size()
  {
    int size = 0;
    for (List<T> list : lists)
    {
      size += list.size();
    }
    return size;
  }

  /**
   * @return a live view of the elements from {@code fromIndex} (inclusive) to {@code toIndex}
   * (exclusive), carrying this view's current cursor context
   */
  public MergedListsView<T> subView(int fromIndex, int toIndex)
  {
    return new MergedListsView<>(subList(fromIndex, toIndex), cursorContext);
  }

  public void setCursorContext(Context cursorContext)
  {
    this.cursorContext = cursorContext;
  }

  /**
   * @return a new cursor over the view, whose context is the view's current cursor context
   */
  public Cursor<T> getCursor()
  {
    final Context cx = cursorContext;
    return new Cursor<T>()
    {
      @Override
      public boolean next()
      {
        if (index + 1 >= size())
        {
          index = size();
          return false;
        }
        index++;
        return true;
      }

      @Override
      public T get()
      {
        if (index < 0 || index >= size())
        {
          throw new CursorException("No current element");
        }
        return MergedListsView.this.get(index);
      }

      @Override
      public Context getContext()
      {
        return cx;
      }

      private int index = -1;
    };
  }

  private final List<List<T>> lists = new ArrayList<>();
  private Context cursorContext;
}
