package com.qiniu.droid.rtplayer.log;

/**
 * Mutable public holder for one value of any type.
 */
public class ValueHolder<T> {
  public T value;
}
