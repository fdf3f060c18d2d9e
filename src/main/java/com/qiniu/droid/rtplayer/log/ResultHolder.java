/*
 * Mutable holder for a single value of type T, reached through its public field.
 */
package com.qiniu.droid.rtplayer.log;

public class ResultHolder<T> {
  public T value;
}
