/*
 * Defines the uninstall goal by giving its base class four values: the legacy command name
 * "uninst", Command.UNINSTALL (whose query value is "uninstall"), and the success and error
 * message texts.
 */
package com.day.jcr.vault.maven.mgr;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * The <em>vault:uninstall</em> will uninstall a package from CQ.
 */
@Mojo(name = "uninstall", requiresProject = false)
public class PackageUninstallMojo extends AbstractNameOrPathPackageManagerMojo {

    @Override
    protected String getLegacyCommandName() {
        return "uninst";
    }

    @Override
    protected Command getCommand() {
        return Command.UNINSTALL;
    }

    @Override
    protected String getInfoMessageFormat() {
        return "Package %s uninstalled from %s";
    }

    @Override
    protected String getErrorMessage() {
        return "Error while uninstalling package. Check log for details.";
    }
}
