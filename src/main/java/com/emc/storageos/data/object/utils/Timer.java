package com.emc.storageos.data.object.utils;

/**
 * Times one step of a request, from its creation until stop(); stop(done, wanted) also keeps how
 * much of the wanted work the step did.
 */
public class Timer {
    private final String _name;
    private final long _startNanos = System.nanoTime();
    private long _elapsedNanos = -1;
    private long _done = -1;
    private long _wanted = -1;

    public Timer(String name) {
        _name = name;
    }

    /**
     * @return the elapsed milliseconds
     */
    public long stop() {
        _elapsedNanos = System.nanoTime() - _startNanos;
        return _elapsedNanos / 1000000L;
    }

    public long stop(long done, long wanted) {
        _done = done;
        _wanted = wanted;
        return stop();
    }

    @Override
    public String toString() {
        String time = _elapsedNanos < 0 ? "running" : (_elapsedNanos / 1000) + "us";
        return _done < 0 ? _name + " " + time : _name + " " + time + " (" + _done + "/" + _wanted + ")";
    }
}
