package com.emc.storageos.nfs.common.util;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * MarkingStopwatch records named marks against a running Stopwatch
 * so that several timings within the same code block can be collected.
 * All recording is skipped when the stopwatch is created disabled,
 * which allows performance monitoring to be turned on and off through a flag.
 */
public class MarkingStopwatch {
    
    boolean isEnabled = false;
    Stopwatch timer;
    List<Marker> markerList;
    
    public static MarkingStopwatch createUnstarted(boolean isEnabled) {
        MarkingStopwatch watch = new MarkingStopwatch(isEnabled);
        watch.timer = Stopwatch.createUnstarted();
        return watch;
    }

    public static MarkingStopwatch createStarted(boolean isEnabled) {
        return new MarkingStopwatch(isEnabled);
    }

    private MarkingStopwatch(boolean isEnabled) {
        this.isEnabled = isEnabled;
        timer = Stopwatch.createStarted();
        markerList = new ArrayList<Marker>();
    }
    
    public void start() {
        // Guava's Stopwatch throws IllegalStateException if start is called on a running watch.
        if (isEnabled) timer.start();
    }

    public void stop() {
        // Guava's Stopwatch throws IllegalStateException if stop is called on a watch that is
        // already stopped, so when enabled call this at most once. Marks taken after stop all
        // record the same frozen time.
        if (isEnabled) timer.stop();
    }

    /**
     * mark performs a "split" operation on the stopwatch,
     * except that the stopwatch is never stopped or started on either side
     * @param tag name recorded with the elapsed time
     */
    public void mark(String tag) {
        // Elapsed time is always stored in microseconds since the timer started, whatever unit
        // getMarkedListLog prints later.
        if (isEnabled) markerList.add(new Marker(tag,timer.elapsed(TimeUnit.MICROSECONDS)));
    }

    private static class Marker {
        public String tag;
        public long elapsedTime;
        
        public Marker(String tag, long elapsedTime) {
            this.tag = tag;
            this.elapsedTime = elapsedTime;
        }
        
        @Override
        public String toString() {
            return tag + ":" + elapsedTime;
        }
    }
    
    /**
     * 
     * @param t  The units to print on all the elapsed times
     * @return String holding the delta time between consecutive marks,
     *         or an empty string when disabled.
     */
    public String getMarkedListLog(TimeUnit t) {
        if (isEnabled) {
            // Starting from zero makes the first delta the time from the timer's start to the
            // first mark.
            long prevTime = 0;
            StringBuilder sb = new StringBuilder();

            for (Marker m : markerList) {
                // Each delta is the gap since the previous mark, and convert truncates. Marks at
                // 100 us and 350 us print "a:100 us, b:250 us" in MICROSECONDS, while a gap of
                // 1500 us prints "1 ms" in MILLISECONDS.
                sb.append(m.tag + ":" + t.convert(m.elapsedTime - prevTime,TimeUnit.MICROSECONDS) + " " + abbreviate(t) + ", ");
                prevTime = m.elapsedTime;
            }
            
            // The two deletes remove the trailing ", ". With no marks the builder is empty and an
            // empty string is returned.
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
            if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
            
            return sb.toString();
        }
        
        return "";
    }
    
    private static String abbreviate(TimeUnit unit) {
        switch (unit) {
          case NANOSECONDS:  return "ns";
          case MICROSECONDS: return "us";
          case MILLISECONDS: return "ms";
          case SECONDS:      return "s";
          case MINUTES:      return "min";
          case HOURS:        return "h";
          case DAYS:         return "d";
          // TimeUnit defines only the seven constants above, so this line runs only if a new
          // constant is added to TimeUnit.
          default: throw new AssertionError();
        }
      }
}
