/*
 * Carries no behaviour; whoever reads the choice compares against these two values.
 */
package com.garsavik.lagupopuler;

/**
 * How podcast episodes are played: streamed from their URL, or downloaded first.
 */
public enum AudioStreamType {
    STREAM,
    DOWNLOAD
}
