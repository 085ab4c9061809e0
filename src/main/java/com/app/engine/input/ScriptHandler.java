package com.app.engine.input;

import android.graphics.Point;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.event.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The script functions bound to one node's touches. A function is called with its this object
 * and the arguments (parameters, x, y), x and y being the touch point in canvas units.
 */
public class ScriptHandler
{
  private static class Entry
  {
    TouchEvent event;
    V8Function callback;
    V8Object thisObject;
    V8Object parameters;
  }

  private final List<Entry> entries = new ArrayList<Entry>();

  /**
   * A this object that is not a JS object calls the function with the global object.
   */
  public void add(TouchEvent event, V8Function callback, Object thisObject, V8Object parameters)
  {
    Entry entry = new Entry();
    entry.event = event;
    entry.callback = callback;
    entry.thisObject = thisObject instanceof V8Object ? (V8Object) thisObject : null;
    entry.parameters = parameters;
    entries.add(entry);
  }

  /**
   * Removes every listener of this kind with this function and returns how many listeners of any
   * kind are left.
   */
  public int remove(TouchEvent event, V8Function callback)
  {
    for (int i = entries.size() - 1; i >= 0; i--)
    {
      Entry entry = entries.get(i);
      if (entry.event == event && entry.callback.equals(callback)) { entries.remove(i); }
    }
    return entries.size();
  }

  /**
   * Returns true when at least one function was called. A listener removed by an earlier one in
   * the same dispatch still runs.
   */
  public boolean dispatch(TouchEvent event, Point point)
  {
    if (EngineState.destroyed) { return false; }

    boolean called = false;
    List<Entry> work = new ArrayList<Entry>(entries);
    for (Entry entry : work)
    {
      if (entry.event != event) { continue; }

      V8Array args = new V8Array(entry.callback.getRuntime());
      args.push(entry.parameters);
      args.push(point.x);
      args.push(point.y);
      entry.callback.call(entry.thisObject, args);
      called = true;
    }
    return called;
  }
}
