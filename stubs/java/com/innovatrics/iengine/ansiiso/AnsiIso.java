package com.innovatrics.iengine.ansiiso;

import app.image.RawImage;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import standin.SimulatedFinger;

/**
 * Stand-in for the Innovatrics ANSI/ISO engine (the vendor wrapper and native library cannot be
 * had). As the engine does, it works only once unlocked: its challenge goes to the licensed
 * terminal, and InitWithChallenge accepts only the terminal's answer (the first 16 bytes of the
 * SHA-256 of the challenge, in the byte order the terminal received it). Quality and template are
 * computed from the image.
 */
public class AnsiIso {

    private final byte[] challenge = new byte[16];
    private boolean unlocked;

    public AnsiIso() {
        new SecureRandom().nextBytes(challenge);
    }

    public byte[] getChallenge() {
        return challenge.clone();
    }

    public static byte[] answer(byte[] challenge) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(challenge), 16);
    }

    public int InitWithChallenge(byte[] response, int length) throws Exception {
        unlocked = Arrays.equals(Arrays.copyOf(response, length), answer(challenge));
        return unlocked ? 0 : -1;
    }

    public int getImageQuality(RawImage image) {
        return finger(image).quality();
    }

    public byte[] isoCreateTemplate(RawImage image) {
        return finger(image).isoTemplate();
    }

    private SimulatedFinger finger(RawImage image) {
        if (!unlocked) {
            throw new IllegalStateException("engine not unlocked");
        }
        return SimulatedFinger.of(image.pixelData, image.width, image.height);
    }
}
