package com.day.jcr.vault.fs.nodetype;

import com.day.jcr.vault.fs.ProgressTracker;

import java.io.IOException;
import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

/**
 * NodeTypeHandling.getDefaultInstaller creates implementations reflectively, so each must offer a
 * public constructor taking a Session.
 */
public interface NodeTypeInstaller {


	/**
	 * Installs the given node types.
	 *
     * @param tracker progress tracking
	 * @param set the node type set including the namespace mappings
	 * @return the collection of the registered {@link javax.jcr.nodetype.NodeType}s.
	 */
	Collection<NodeType> install(ProgressTracker tracker, NodeTypeSet set)
            throws IOException, RepositoryException;
}
