package com.digitalpersona.uareu;

import standin.SimulatedFinger;

/**
 * Stand-in for the U.are.U SDK's feature extraction engine (the SDK cannot be had): the template
 * is computed from the captured image.
 */
public class Engine {

    public Fmd CreateFmd(Fid fid, Fmd.Format format) {
        Fid.Fiv view = fid.getViews()[0];
        return new Fmd(SimulatedFinger.of(view.getImageData(), view.getWidth(), view.getHeight()).isoTemplate());
    }
}
