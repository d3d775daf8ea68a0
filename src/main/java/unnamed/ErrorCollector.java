/*
 * Gathers error entries into a list that is created on the first add, so getEntries returns null
 * until an entry is added.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollector {

  private List<Entry> entries;

  public void addEntry(final Entry entry) {
    if (entries == null) {
      entries = new ArrayList<>();

    }
    entries.add(entry);
  }

  public void addEntries(List<Entry> entries) {
    if (this.entries == null) {
      this.entries = new ArrayList<>();
    }

    // Throws a NullPointerException if the list argument is null.
    this.entries.addAll(entries);
  }

  public static class Entry {

    public String message;

    /**
     * For example, "Load failed" with a time of 1500 ms becomes "Load failed [" followed by the
     * formatted time and "]".
     */
    public void setMessageWithTime(final String message, final long timeMsec) {
      this.message = message;
      this.message += " [";
      this.message += TimeFormatter.formatTime(timeMsec);
          this.message += "]";
    }
  }

  public enum ErrorType {
    SourceError,
    Other
  }

  public List<Entry> getEntries() {
    return entries;
  }
}
