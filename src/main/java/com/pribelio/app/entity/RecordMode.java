/*
 * Lists the recording modes, each with a stable integer code; getByValue finds the constant for a
 * code by linear search and returns null for an unknown code.
 */
package com.pribelio.app.entity;

public enum RecordMode {
  TIME_LAPSE(0), STOP_MO(1), VIDEO(2), PHOTO(3);

  private int mValue;

  private RecordMode(int value) {
    mValue = value;
  }

  public int getValue() {
    return mValue;
  }

  static public RecordMode getByValue(int value) {
    for(RecordMode type : RecordMode.values()) {
      if (type.getValue() == value) {
        return type;
      }
    }
    return null;
  }
}
