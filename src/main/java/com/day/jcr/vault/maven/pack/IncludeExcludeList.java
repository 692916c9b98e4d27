package com.day.jcr.vault.maven.pack;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The include or exclude patterns of a filter, written one level deeper than the filter.
 */
public class IncludeExcludeList extends ArrayList<String> {

    public void write(PrintWriter pw, String elementName) {
        for (String pattern : this) {
            pw.print(Filter.INDENT);
            pw.print(Filter.INDENT);
            pw.println("<" + elementName + " pattern=\"" + pattern + "\"/>");
        }
    }
}
