package com.day.packageshare.client.impl.proxy;

import java.io.IOException;

/**
 * Receives what the {@link HtmlParser} finds: the start and end tags of the elements it is asked
 * for, with their raw text, and everything else as characters.
 */
public interface DocumentHandler {

    void onStart() throws IOException;

    void onStartElement(String name, AttributeList attList, char[] ch, int offs, int len, boolean empty)
            throws IOException;

    void characters(char[] ch, int offs, int len) throws IOException;

    void characters(String c) throws IOException;

    void onEndElement(String name, char[] ch, int offs, int len);

    void onEnd() throws IOException;
}
