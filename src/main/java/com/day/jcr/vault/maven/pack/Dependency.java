/*
 * Holds one package dependency as group, name and version range, filled through bean setters, and
 * turns a list of these entries into a string by converting each entry to the vault packaging
 * library's Dependency and calling that library's array formatter.
 */
package com.day.jcr.vault.maven.pack;

import org.apache.jackrabbit.vault.packaging.VersionRange;

import java.util.List;

/**
 * A dependency definition
 */
public class Dependency {

    private String group;

    private String name;

    private VersionRange versionRange;

    /**
     * Returns the dependency list as a string.
     */
    public static String toString(List dependencyList) {
        // Every element of the raw list must be this class, or the cast in the loop throws
        // ClassCastException; an empty list gives an empty array for the library formatter.
        org.apache.jackrabbit.vault.packaging.Dependency[] dependencies = new org.apache.jackrabbit.vault.packaging.Dependency[dependencyList.size()];
        for (int i=0; i<dependencies.length; i++) {
            Dependency src = (Dependency) dependencyList.get(i);
            dependencies[i] = src.toVaultDependency();
        }
        return org.apache.jackrabbit.vault.packaging.Dependency.toString(dependencies);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setVersion(String version) {
        // The text is parsed into a VersionRange when set, so getVersion returns the parsed range
        // and not the original string.
        versionRange = VersionRange.fromString(version);
    }

    public VersionRange getVersion() {
        return versionRange;
    }

    public String toString() {
        return "Dependency: " + getGroup() + ":" + getName() + ":" + getVersion();
    }

    /**
     * Passes group, name and the parsed range through unchanged, so null fields reach the library
     * constructor as null.
     */
    private org.apache.jackrabbit.vault.packaging.Dependency toVaultDependency() {
        return new org.apache.jackrabbit.vault.packaging.Dependency(getGroup(), getName(), getVersion());
    }
}
