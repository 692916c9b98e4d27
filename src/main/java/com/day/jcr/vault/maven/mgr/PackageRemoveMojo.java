/*
 * Defines the Maven goal "rm", which runs without a project and removes a package by supplying its
 * command and message texts to the inherited name-or-path package manager logic.
 */
package com.day.jcr.vault.maven.mgr;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Removes a package
 */
@Mojo(name = "rm", requiresProject = false)
public class PackageRemoveMojo extends AbstractNameOrPathPackageManagerMojo {

    @Override
    protected String getLegacyCommandName() {
        return "rm";
    }

    @Override
    protected Command getCommand() {
        return Command.REMOVE;
    }

    @Override
    protected String getInfoMessageFormat() {
        // The format has two placeholders, filled in order: the package, then where it was removed
        // from.
        return "Package %s removed from %s";
    }

    @Override
    protected String getErrorMessage() {
        return "Error while removing package. Check log for details.";
    }
}
