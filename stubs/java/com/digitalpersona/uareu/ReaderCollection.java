package com.digitalpersona.uareu;

import java.util.ArrayList;

/**
 * Stand-in for the U.are.U SDK's list of readers (the SDK cannot be had).
 */
public class ReaderCollection extends ArrayList<Reader> {
}
