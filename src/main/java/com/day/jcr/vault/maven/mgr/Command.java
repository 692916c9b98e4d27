/*
 * Maps each package manager command to the cmd query value that getTargetURL appends to the
 * service URL.
 */
package com.day.jcr.vault.maven.mgr;

enum Command {

    BUILD("build"),
    REMOVE("delete"),
    REPLICATE("replicate"),
    UNINSTALL("uninstall");

    private String queryParamValue;

    Command(String queryParamValue) {
        this.queryParamValue = queryParamValue;
    }

    public String getQueryParamValue() {
        return queryParamValue;
    }
}
