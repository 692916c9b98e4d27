/*
 * Acts as the list of Filter entries for a package and writes them as a UTF-8 workspaceFilter XML
 * document. Each Filter writes its own element inside the root element, in list order.
 */
package com.day.jcr.vault.maven.pack;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Writes the filter.xml configuration
 */
public class WorkspaceFilter extends ArrayList<Filter> {

    public WorkspaceFilter() {
    }

    public WorkspaceFilter(String entryRoot) {
        add(new Filter(entryRoot));
    }


    public void write(File target) throws IOException {
        // Creates or truncates the target file; the charset given here matches the encoding in the
        // XML declaration.
        PrintWriter pw = new PrintWriter(target, "utf-8");
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.print("<workspaceFilter version=\"1.0\"");
        // An empty list gives a self-closing root element with no filters.
        if (isEmpty()) {
            pw.println(" />");
        } else {
            pw.println(">");
            for (Filter filter : this) {
                filter.write(pw);
            }
            pw.println("</workspaceFilter>");
        }
        pw.close();
    }


}
