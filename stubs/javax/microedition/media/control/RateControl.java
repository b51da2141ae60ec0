package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 RateControl interface, which MicroEmulator 2.0.4 lacks. Only the members
 * GameScreen calls are here. MicroEmulator's players hand out no such control, so GameScreen takes
 * its null branches. Rates are milli-percent: 100000 is normal speed.
 */
public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    int setRate(int millirate);
}
