package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MorphoSmart SDK's capture result list (the SDK cannot be had): one template
 * per capture, and its image when full image retrieval is on.
 */
public class TemplateList {

    final List<Template> templates = new ArrayList<>();
    final List<MorphoImage> images = new ArrayList<>();
    boolean fullImage;

    public void setActivateFullImageRetrieving(boolean fullImage) {
        this.fullImage = fullImage;
    }

    public int getNbTemplate() {
        return templates.size();
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }

    public MorphoImage getImage(int index) {
        return images.get(index);
    }
}
