package com.day.jcr.vault.fs.nodetype;

import java.io.IOException;
import java.util.Collection;

import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.spi.QNodeTypeDefinition;

/**
 * Writer for node type definitions in CND format.
 */
public interface CNDWriter {
    /**
     * Writes the specified <code>QNodeTypeDefinition</code>
     *
     * @param nt node type definition
     * @throws IOException if an error occurs
     */
    void write(QNodeTypeDefinition nt) throws IOException;

    /**
     * Writes the specified collection as nodetype defs.
     *
     * @param nts node type definitions
     * @throws IOException if an error occurs
     */
    void write(Collection<QNodeTypeDefinition> nts) throws IOException;

    /**
     * Writes the specified <code>NodeType</code>
     *
     * @param nt node type
     * @throws IOException if an error occurs
     */
    void write(NodeType nt) throws IOException;

    /**
     * Closes this writer.
     *
     * @throws IOException if an error occurs
     */
    void close() throws IOException;
}
