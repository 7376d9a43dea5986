package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's image header (the SDK cannot be had).
 */
public class MorphoImageHeader {

    final int rows;
    final int columns;

    MorphoImageHeader(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public int getNbRow() {
        return rows;
    }

    public int getNbColumn() {
        return columns;
    }
}
