/*
 * Implements CNDWriter by forwarding each write and close call to one spi-commons
 * CompactNodeTypeDefWriter, built in the constructor. Namespace prefixes come from either a JCR
 * session or a namespace resolver.
 */
package com.day.jcr.vault.fs.impl.nodetype.jcr20;

import com.day.jcr.vault.fs.nodetype.CNDWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.apache.jackrabbit.spi.commons.nodetype.compact.CompactNodeTypeDefWriter;

/**
 * CND writer that delegates to the spi-commons compact node type definition writer.
 */
public class DefaultCNDWriter implements CNDWriter{

    private CompactNodeTypeDefWriter w;

    /**
     * NodeTypeHandling.getCNDWriter finds this constructor by reflection, using the exact (Writer,
     * Session, boolean) signature. Changing these parameters makes that lookup fail with an
     * IllegalStateException.
     */
    public DefaultCNDWriter(Writer out, Session s, boolean includeNs) {
        this.w = new CompactNodeTypeDefWriter(out, s, includeNs);
    }

    public DefaultCNDWriter(Writer out, NamespaceResolver s, boolean includeNs) {
        this.w = new CompactNodeTypeDefWriter(out, s, includeNs);
    }


    public void write(QNodeTypeDefinition nt) throws IOException {
        w.write(nt);
    }


    public void write(Collection<QNodeTypeDefinition> nts) throws IOException {
        w.write(nts);
    }


    public void write(NodeType nt) throws IOException {
        w.write(nt);
    }


    public void close() throws IOException {
        w.close();
    }

}
