/*
 * Writes one filter element of a workspace filter document, with its root path as an attribute and
 * any include and exclude rules nested inside. The element is self-closing when both rule lists
 * are empty.
 */
package com.day.jcr.vault.maven.pack;

import java.io.PrintWriter;

public class Filter {

    /**
     * indentation
     */
    static final String INDENT = "    ";

    private String root;

    private final IncludeExcludeList includes = new IncludeExcludeList();

    private final IncludeExcludeList excludes = new IncludeExcludeList();

    public Filter() {
    }

    public Filter(String root) {
        setRoot(root);
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getRoot() {
        return root;
    }

    public void write(PrintWriter pw) {
        pw.print(INDENT);
        pw.print("<filter root=\"" + getRoot() + "\"");
        // Only when both lists are empty is the element closed inline; otherwise includes are
        // written before excludes, and then the closing tag.
        if (includes.isEmpty() && excludes.isEmpty()) {
            pw.println(" />");
        } else {
            pw.println(">");
            includes.write(pw, "include");
            excludes.write(pw, "exclude");
            pw.print(INDENT);
            pw.println("</filter>");
        }
    }
}
