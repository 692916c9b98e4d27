package com.day.jcr.vault.fs.nodetype;

import java.util.Map;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceMapping;

/**
 * Holds node types keyed by qualified Name, together with the namespace mapping that gives those
 * names their prefixes, and a system id.
 */
public interface NodeTypeSet {

    /**
     * Returns a map of {@link QNodeTypeDefinition}s. This map may be
     * empty but it never returns <code>null</code>.
     *
     * @return the node type map
     */
    Map<Name, QNodeTypeDefinition> getNodeTypes();

    /**
     * Returns the namespace mapping used by this node type set.
     *
     * @return the namespace mapping
     */
    NamespaceMapping getNamespaceMapping();

    /**
     * Returns the system id that identifies this node type set.
     *
     * @return the system id
     */
    String getSystemId();
}
