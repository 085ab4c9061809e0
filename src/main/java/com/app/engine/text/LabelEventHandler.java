package com.app.engine.text;

/**
 * Told by a TextNode when its text changes.
 */
public interface LabelEventHandler
{
  void onTextChanged(String text);
}
