/*
 * Stand-in for the device's build facts (com.bn.util.Build): whether the machine has a microphone,
 * asked of this machine's sound system.
 */
package com.bn.util;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;

public final class Build {
    private Build() {}

    public static boolean isMicSupported() {
        return AudioSystem.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length > 0;
    }
}
