package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 MIDIControl interface, which MicroEmulator 2.0.4 lacks. Only the member
 * GameScreen calls is here. MicroEmulator's players hand out no such control, so GameScreen takes
 * its null branches.
 */
public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
