/*
 * Contract for reading CND text from a Reader into the node type set that the reader also exposes.
 */
package com.day.jcr.vault.fs.nodetype;

import java.io.IOException;
import java.io.Reader;

import org.apache.jackrabbit.spi.commons.namespace.NamespaceMapping;

public interface CNDReader extends NodeTypeSet {


    void read(Reader reader, String systemId, NamespaceMapping nsMapping) throws IOException;
}
