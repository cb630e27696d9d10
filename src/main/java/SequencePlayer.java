/**
 * Plays one animation sequence taken from the engine's resource table. start finds the sequence
 * entry, whose high 16 bits give the frame count. advance adds elapsed ms scaled by rate, in 16.16
 * fixed point where 65536 is normal speed, and moves forward or backward a frame when the current
 * frame's duration is used up. emit draws the current frame, plain or mirrored. A looping sequence
 * wraps; a non-looping one stops on its last frame in play order and clears playing.
 */
final class SequencePlayer {
    private final AppCore engine;
    short entryIndex;
    boolean playing;
    byte lastValue;
    short elapsed;
    byte step;
    boolean looping;
    boolean reverse;
    int rate;

    private SequencePlayer(AppCore engine) {
        this.engine = engine;
    }

    final void reset() {
        this.playing = false;
        this.lastValue = -1;
    }

    final void emit(int x, int y, boolean alternate) {
        int frameIdx = engine.frameEntry(entryIndex, step);
        if (alternate) {
            int tmpLastValue = lastValue;
            engine.drawFrameMirrored(frameIdx, x, y, tmpLastValue);
        } else {
            int tmpLastValue = lastValue;
            engine.drawFrame(frameIdx, x, y, tmpLastValue);
        }
    }

    /**
     * The high half of resourceTable[idx] gives the sequence entry. A reversed sequence starts on
     * its last frame, and each start resets rate to normal speed.
     */
    final void start(int idx, boolean loop, boolean rev) {
        entryIndex = (short) ((engine.resourceTable[idx] & 0xFFFF0000) >> 16);
        looping = loop;
        reverse = rev;
        playing = true;
        rate = 65536;
        int tmpElapsed = 0;
        elapsed = (short) tmpElapsed;
        int tmpStep = 0;
        step = (byte) tmpStep;
        if (reverse) {
            int nFrames = (short) ((engine.resourceTable[entryIndex] & 0xFFFF0000) >> 16);
            step = (byte) (nFrames - 1);
        }
    }

    /**
     * Unless unlimited is set, at most one frame is stepped per call and the leftover time is
     * capped at 500, so a long delta cannot skip frames. For example, with rate 131072, a delta of
     * 16 adds 32.
     */
    final void advance(int delta, boolean unlimited) {
        if (!playing) {
            elapsed = 0;
            return;
        }
        int nFrames = (short) ((engine.resourceTable[entryIndex] & 0xFFFF0000) >> 16);
        elapsed += delta * rate >> 16;
        while (playing) {
            int frameIdx = engine.frameEntry(entryIndex, step);
            int frameDuration = (engine.resourceTable[frameIdx] & 0xFFFFFFFF) >> 0;
            if (elapsed < frameDuration) {
                return;
            }
            elapsed -= frameDuration;
            if (!unlimited && elapsed > 500) {
                elapsed = 500;
            }
            if (reverse) {
                step--;
                if (step < 0) {
                    step = (byte) (nFrames - 1);
                    if (!looping) {
                        step = 0;
                        playing = false;
                    }
                }
            } else {
                step++;
                if (step >= nFrames) {
                    step = 0;
                    if (!looping) {
                        step = (byte) (nFrames - 1);
                        playing = false;
                    }
                }
            }
            if (!unlimited) {
                return;
            }
        }
    }

    /**
     * Package-visible way to reach the private constructor; the Marker argument is not used.
     */
    SequencePlayer(AppCore appCore, Marker marker) {
        this(appCore);
    }
}
