package com.fenbetia.util;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.report.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows a thread to wait for one or more events.
 */

public class EventSelector
  implements EventSink
{
  /**
   * If non-null, debug logs are enabled for this selector, with this tag to prefix them.
   */
  
  private final String tag;
  
  private final Logger log;
  
  /**
   * The sources with pending events. Read or replaced only while holding this object's monitor.
   */
  
  private ArrayList events;
  
  /**
   * Constructs a new selector.
   * 
   * @param tag
   *          if non-null, debug logs are enabled for this selector, with this tag to prefix
   *          them.
   * @param sources
   *          the initial list of sources of events. Null-valued sources are ignored.
   */
  
  public EventSelector(String tag, EventSource... sources)
  {
    this.tag = tag;
    // The logger exists only when a tag is given, and every log call checks it for null first.
    this.log = (tag != null ? Logger.forClass(getClass()) : null);
    
    // The list is created before any source is attached, because attach may let a source call
    // offer at once.
    events = new ArrayList(sources.length);
    
    for (EventSource source : sources) {
      if (source != null) {
        source.attach(this);
      }
    }
  }
  
  /**
   * Constructs a new selector, with no debug logs.
   */
  
  public EventSelector(EventSource... sources)
  {
    this(null, sources);
  }
  
  private String describe()
  {
    return String.format("{%s}", tag);
  }
  
  /**
   * Waits for one or more events.
   * <p>
   * 
   * @return a list of the sources with pending events. A source will be on the list if and only
   *         if it has generated at least one event since the last time {@link #select} returned.
   *         Duplicate events on a source will not be reported.
   * @throws InterruptedException
   *           if the thread is interrupted while waiting
   */
  
  public List select() throws InterruptedException
  {
    return select(Long.MAX_VALUE);
  }
  
  /**
   * Waits for one or more events.
   * 
   * @param timeout
   *          The maximum time to wait, in milliseconds.
   * 
   * @return a list of the sources with pending events. A source will be on the list if and only
   *         if it has generated at least one event since the last time {@link #select} returned.
   *         Duplicate events on a source will not be reported. The list may be empty if the
   *         wait ended without an event.
   * @throws InterruptedException
   *           if the thread is interrupted while waiting
   */
  
  public synchronized List select(long timeout) throws InterruptedException
  {
    if (log != null && log.isDebugEnabled()) {
      log.debug("%s select(%s) -> %s", describe(), DurationFormatter.formatDuration(timeout),
          events.toString());
    }
    
    // This waits once, and only when nothing is pending. A notify or spurious wakeup ends the
    // wait, so the result can be empty. As with Object.wait, a timeout of 0 waits without limit
    // and a negative one throws IllegalArgumentException.
    if (events.isEmpty()) {
      wait(timeout);
    }
    
    // The caller gets the current list and later offers go to a new one, so this selector never
    // changes a returned list again.
    ArrayList return_events = events;
    events = new ArrayList();
    
    return return_events;
  }
  
  /**
   * Handles an event from a source. This should be used only by {@link EventSource} objects.
   * 
   * @param source
   *          the source of the event
   */
  
  @Override
  public synchronized void offer(EventSource source)
  {
    if (log != null && log.isDebugEnabled()) {
      log.debug("%s event from %s -> %s", describe(), source.toString(), events.toString());
    }
    
    // A source that is already pending is not added twice; contains compares with equals.
    if (!events.contains(source)) {
      events.add(source);
    }
    
    // This wakes every waiting thread. The first to regain the monitor takes the events, and the
    // others get an empty list.
    notifyAll();
  }
}
