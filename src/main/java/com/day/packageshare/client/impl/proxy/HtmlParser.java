/*
 * Splits HTML text, fed in chunks of any size, into tags and text for one DocumentHandler. update
 * keeps an unfinished tag in pending until a later chunk completes it. finished passes on whatever
 * is left as plain text and then ends the document. onStart comes before the first event either
 * way, and only start and end tags named in the inclusion set become element events.
 */
package com.day.packageshare.client.impl.proxy;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * An incremental HTML tag parser, fed in chunks. The start and end tags whose upper case names are
 * in the inclusion set go to the document handler as elements with their raw text; everything else
 * goes to it as characters.
 */
public class HtmlParser {

    /**
     * Empty by default, so until a set is given every tag goes out as characters. Lookups use the
     * upper-cased tag name, so the set must hold upper-case names.
     */
    private Set<String> inclusionSet = Collections.emptySet();

    private DocumentHandler handler;

    /**
     * Text carried over between update calls: only an unfinished tag, an unfinished comment or a
     * lone trailing '<', since text before any '<' is passed on at once.
     */
    private final StringBuilder pending = new StringBuilder();

    private boolean started;

    public void setTagInclusionSet(Set<String> inclusionSet) {
        this.inclusionSet = inclusionSet;
    }

    public void setDocumentHandler(DocumentHandler handler) {
        this.handler = handler;
    }

    /**
     * Parses the next chunk. A tag that the chunk does not complete waits for the next one.
     */
    public void update(char[] buf, int offs, int len) throws IOException {
        if (!started) {
            started = true;
            handler.onStart();
        }
        pending.append(buf, offs, len);
        int pos = 0;
        while (pos < pending.length()) {
            int lt = pending.indexOf("<", pos);
            if (lt < 0) {
                lt = pending.length();
            }
            if (lt > pos) {
                handler.characters(pending.substring(pos, lt));
                pos = lt;
                continue;
            }
            // A '<' at the very end cannot yet be classed as tag or text, so it waits for the next
            // chunk.
            if (pos + 1 == pending.length()) {
                break;
            }
            char next = pending.charAt(pos + 1);
            // A '<' not followed by a letter, '/' or '!', as in "a < b", is plain text.
            if (!Character.isLetter(next) && next != '/' && next != '!') {
                handler.characters("<");
                pos++;
                continue;
            }
            String start = pending.substring(pos, Math.min(pos + 4, pending.length()));
            // A comment runs to "-->", so a '>' inside it does not end it; a tag ends at the first
            // '>' outside quotes.
            int end = start.equals("<!--") ? commentEnd(pos) : tagEnd(pos);
            if (end < 0) {
                break;
            }
            tag(pending.substring(pos, end));
            pos = end;
        }
        // Drops what was handled. For the chunks "a<b" then "r/>", the first call emits "a" and
        // keeps "<b", and the second call completes "<br/>".
        pending.delete(0, pos);
    }

    /**
     * Passes on what no tag has completed, and ends the document.
     */
    public void finished() throws IOException {
        if (!started) {
            started = true;
            handler.onStart();
        }
        if (pending.length() > 0) {
            handler.characters(pending.toString());
            pending.setLength(0);
        }
        handler.onEnd();
    }

    private int commentEnd(int pos) {
        int end = pending.indexOf("-->", pos + 4);
        return end < 0 ? -1 : end + 3;
    }

    private int tagEnd(int pos) {
        // Holds the open quote character, or zero outside quotes, so a '>' in a value such as
        // title="a>b" does not end the tag.
        char quote = 0;
        for (int i = pos + 1; i < pending.length(); i++) {
            char c = pending.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        return -1;
    }

    private void tag(String raw) throws IOException {
        boolean endTag = raw.startsWith("</");
        int p = endTag ? 2 : 1;
        int nameEnd = p;
        // The name is the run of letters, digits and colons after "<" or "</". For "<!DOCTYPE" or
        // a comment it is empty, so such text goes out as characters; the handler gets names as
        // written, not upper-cased.
        while (nameEnd < raw.length() && (Character.isLetterOrDigit(raw.charAt(nameEnd)) || raw.charAt(nameEnd) == ':')) {
            nameEnd++;
        }
        String name = raw.substring(p, nameEnd);
        if (name.isEmpty() || !inclusionSet.contains(name.toUpperCase())) {
            handler.characters(raw);
        } else if (endTag) {
            handler.onEndElement(name, raw.toCharArray(), 0, raw.length());
        } else {
            boolean empty = raw.endsWith("/>");
            AttributeList attributes = attributes(raw.substring(nameEnd, raw.length() - (empty ? 2 : 1)));
            handler.onStartElement(name, attributes, raw.toCharArray(), 0, raw.length(), empty);
        }
    }

    /**
     * Reads name or name=value pairs separated by whitespace, and a name without '=' gets a null
     * value. For ` href="x y" checked` it yields href with "x y" still in its quotes, then checked
     * with null; an unquoted value runs to the next whitespace.
     */
    private static AttributeList attributes(String s) {
        AttributeList list = new AttributeList();
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/') {
                i++;
                continue;
            }
            int start = i;
            while (i < s.length() && s.charAt(i) != '=' && s.charAt(i) != '/' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String name = s.substring(start, i);
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String value = null;
            if (i < s.length() && s.charAt(i) == '=') {
                i++;
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                int valueStart = i;
                char quote = i < s.length() ? s.charAt(i) : 0;
                if (quote == '"' || quote == '\'') {
                    int close = s.indexOf(quote, i + 1);
                    i = close < 0 ? s.length() : close + 1;
                } else {
                    while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                }
                value = s.substring(valueStart, i);
            }
            list.addAttribute(name, value);
        }
        return list;
    }
}
