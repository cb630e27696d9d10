/**
 * Plays a timed sequence of parts.
 */
final class MenuState {
    /**
     * Does the menu state go in reverse?
     */
    boolean reverse;

    /**
     * Does the menu state loop?
     */
    boolean loop;

    /**
     * Is the menu state active?
     */
    boolean active;

    /**
     * Parts index in the data array.
     */
    short segment;

    /**
     * Index of the current part.
     */
    byte index;

    /**
     * Milliseconds into the current part.
     */
    short elapsed;

    /**
     * Value passed on to the part drawing routines.
     */
    byte phase;

    /**
     * Owning canvas.
     */
    private final GameCanvas outer;

    /**
     * Creates the menu state.
     *
     * @param newOuter the owning canvas, a <code>GameCanvas</code> instance
     */
    MenuState(GameCanvas newOuter) {
        // init reference
        outer = newOuter;
    }

    MenuState(GameCanvas newOuter, Marker marker) {
        this(newOuter);
    }

    /**
     * Resets the menu state.
     */
    final void reset() {
        active = false;
        phase = -1;
    }

    /**
     * Renders the menu state.
     *
     * @param renderX the global x position
     * @param renderY the global y position
     * @param mirror the flag indicating if the menu state has to be rendered mirrored
     */
    final void render(int renderX, int renderY, boolean mirror) {
        int parts = outer.readTableWord(segment, index);

        if (mirror) {
            outer.drawPartsMirrored(parts, renderX, renderY, phase);
        } else {
            outer.drawPartsSkip(parts, renderX, renderY, phase);
        }
    }

    /**
     * Starts the menu state.
     *
     * @param sequence the index of the sequence in the data array
     * @param newLoop the flag indicating if the menu state has to loop
     * @param newReverse the flag indicating if the menu state has to go in reverse
     */
    final void start(int sequence, boolean newLoop, boolean newReverse) {
          // The upper 16 bits of the state word, sign-extended, give the parts segment; for
          // example 0x00050003 gives segment 5.
          segment = (short) ((outer.dataWords[sequence] & -65536) >> 16);
           loop = newLoop;
        reverse = newReverse;
         active = true;
        elapsed = 0;
          index = 0;

        // Reverse playback begins on the last part: a count of 4 in the segment's first word gives
        // index 3.
        if (reverse) {
            // set entry point
            index = (byte) ((short) ((outer.dataWords[segment] & -65536) >> 16) - 1);
        }
    }

    /**
     * Advances the menu state.
     *
     * @param step the elapsed milliseconds
     * @param skip the flag indicating if frames are to be skipped, if running slow
     */
    final void advance(int step, boolean skip) {
        // While inactive, elapsed stays at zero, so a later start begins cleanly.
        if (active) {
            // get part count
            int    count = (short) ((outer.dataWords[segment] & -65536) >> 16);

            // accumulate time
            elapsed += step;

            while (active) {
                // get duration of the current part
                int parts = outer.readTableWord(segment, index);
                // The part's duration in milliseconds is its whole first data word.
                int   time = outer.dataWords[parts];

                if (elapsed < time) {
                    // part is being shown
                    break;
                } else {
                    // adjust time
                    elapsed -= time;

                    // Without frame skipping, leftover time is capped at 500 ms so a long stall
                    // does not show a run of parts one after another.
                    if (!skip) {
                        // adjust time
                        if (elapsed > 500) {
                            elapsed = 500;
                        }
                    }

                    if (reverse) {
                        // decrement index
                        index--;

                        if (index < 0) {
                            // set kick-back point
                            index = (byte) (count - 1);

                            // A one-shot backward run stops on the first part and becomes
                            // inactive.
                            if (!loop) {
                                // set entry point
                                index = 0;
                                active = false;
                            }
                        }
                    } else {
                        // increment index
                        index++;

                        if (index >= count) {
                            // set kick-back point
                            index = 0;

                            // A one-shot forward run stops on the last part, so render keeps
                            // drawing that part.
                            if (!loop) {
                                // set entry point
                                index = (byte) (count - 1);
                                active = false;
                            }
                        }
                    }

                    // Without skipping, at most one part boundary is crossed per call; with
                    // skipping, every fully elapsed part is consumed.
                    if (!skip) {
                        // advance by one part only
                        break;
                    }
                }
            }
        } else {
            // reset
            elapsed = 0;
        }
    }
}
