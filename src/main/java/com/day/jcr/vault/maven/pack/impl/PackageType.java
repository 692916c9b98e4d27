package com.day.jcr.vault.maven.pack.impl;

/** Enumerator over the 4 package types. */
public enum PackageType {
    /**
     * Declaration order fixes ordinal() and compareTo results; reordering changes both.
     */
    APPLICATION, CONTENT, CONTAINER, MIXED;

}
