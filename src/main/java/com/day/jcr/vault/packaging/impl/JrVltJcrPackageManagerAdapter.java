/*
 * Exposes a Jackrabbit JcrPackageManager through the legacy com.day JcrPackageManager interface.
 * File and session based operations come from JrVltPackageManagerAdapter, which receives the same
 * manager through the constructor. This class adds the repository-backed operations: open, upload,
 * create, rename, assemble, rewrap and list. Each method converts legacy arguments to Jackrabbit
 * types, calls the Jackrabbit manager, and wraps returned packages with JrVltJcrPackageAdapter. A
 * Jackrabbit PackageException is caught and rethrown as the legacy PackageException, so callers
 * deal only with legacy types.
 */
package com.day.jcr.vault.packaging.impl;

import com.day.jcr.vault.fs.api.ProgressTrackerListener;
import com.day.jcr.vault.fs.api.WorkspaceFilter;
import com.day.jcr.vault.fs.impl.JrVltProgressTrackerListener;
import com.day.jcr.vault.fs.impl.JrVltWorkspaceFilter;
import com.day.jcr.vault.packaging.Dependency;
import com.day.jcr.vault.packaging.JcrPackage;
import com.day.jcr.vault.packaging.JcrPackageDefinition;
import com.day.jcr.vault.packaging.JcrPackageManager;
import com.day.jcr.vault.packaging.PackageException;
import com.day.jcr.vault.packaging.PackageId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JrVltJcrPackageManagerAdapter extends JrVltPackageManagerAdapter implements JcrPackageManager {

    /**
     * Same object as the one passed to the superclass, kept here with the wider JcrPackageManager
     * type. The superclass field is private and typed only as PackageManager.
     */
    private final org.apache.jackrabbit.vault.packaging.JcrPackageManager pMgr;

    public JrVltJcrPackageManagerAdapter(org.apache.jackrabbit.vault.packaging.JcrPackageManager pMgr) {
        // The superclass must get this same manager so that the inherited file-based open,
        // assemble and rewrap act on it.
        super(pMgr);
        this.pMgr = pMgr;
    }
    
    @Override
    public JcrPackage open(PackageId id) throws RepositoryException {
        // The legacy id is converted to the Jackrabbit id, and the package found is wrapped back
        // into the legacy JcrPackage type.
        return JrVltJcrPackageAdapter.create(pMgr.open(PackageId.create(id)));
    }

    public JcrPackage open(Node node) throws RepositoryException {
        return JrVltJcrPackageAdapter.create(pMgr.open(node));
    }

    public JcrPackage open(Node node, boolean allowInvalid) throws RepositoryException {
        // allowInvalid is forwarded unchanged to the Jackrabbit manager, which decides whether an
        // invalid package node is still opened.
        return JrVltJcrPackageAdapter.create(pMgr.open(node, allowInvalid));
    }

    public PackageId resolve(Dependency dependency, boolean installed) throws RepositoryException {
        // The dependency goes in as a Jackrabbit Dependency. The resolved Jackrabbit id comes back
        // out as a legacy PackageId.
        return PackageId.create(pMgr.resolve(Dependency.toJrVltDependency(dependency), installed));
    }

		public JcrPackage upload(File file, boolean isTmpFile, boolean replace, String nameHint)
				throws RepositoryException, IOException {
			// All upload overloads forward their flags and name hint unchanged and only wrap the
			// resulting package.
			return JrVltJcrPackageAdapter.create(pMgr.upload(file, isTmpFile, replace, nameHint));
		}

		public JcrPackage upload(File file, boolean isTmpFile, boolean replace, String nameHint, boolean strict)
				throws RepositoryException, IOException {
			return JrVltJcrPackageAdapter.create(pMgr.upload(file, isTmpFile, replace, nameHint, strict));
		}
		
		public JcrPackage upload(InputStream jcrPackage, boolean replace) throws RepositoryException, IOException {
			return JrVltJcrPackageAdapter.create(pMgr.upload(jcrPackage, replace));
		}
		
		public JcrPackage upload(InputStream jcrPackage, boolean replace,
				boolean strict) throws RepositoryException, IOException {
			return JrVltJcrPackageAdapter.create(pMgr.upload(jcrPackage, replace, strict));
		}
		
    public JcrPackage create(Node parent, String name) throws RepositoryException, IOException {
        return JrVltJcrPackageAdapter.create(pMgr.create(parent, name));
    }

    public JcrPackage create(String downloadGroup, String name)
            throws RepositoryException, IOException {
        return JrVltJcrPackageAdapter.create(pMgr.create(downloadGroup, name));
    }

    public JcrPackage create(String downloadGroup, String name, String version)
            throws RepositoryException, IOException {
        return JrVltJcrPackageAdapter.create(pMgr.create(downloadGroup, name, version));
    }

    public void remove(JcrPackage pack) throws RepositoryException {
        // The legacy package is converted back to the Jackrabbit type before the Jackrabbit
        // manager removes it.
        pMgr.remove(JrVltJcrPackage.create(pack));
    }

    public JcrPackage rename(JcrPackage pack, String newGroup, String newName)
    throws PackageException, RepositoryException {
        try {
            // Both the incoming and the renamed package are converted, one on each side of the
            // Jackrabbit call.
            return JrVltJcrPackageAdapter.create(pMgr.rename(JrVltJcrPackage.create(pack), newGroup, newName));
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            // The Jackrabbit exception is passed to the legacy exception's constructor, so callers
            // of the legacy API can still reach it.
            throw new PackageException(e);
        }
    }

    public JcrPackage rename(JcrPackage pack, String newGroup, String newName, String newVersion)
    throws PackageException, RepositoryException {
        try {
            return JrVltJcrPackageAdapter.create(pMgr.rename(JrVltJcrPackage.create(pack), newGroup, newName, newVersion));
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            throw new PackageException(e);
        }
    }

    public void assemble(JcrPackage pack,
                         ProgressTrackerListener listener) throws PackageException, RepositoryException, IOException {
        try {
            // The listener is adapted to the Jackrabbit type so progress during assembly reaches
            // the legacy listener.
            pMgr.assemble(JrVltJcrPackage.create(pack), JrVltProgressTrackerListener.create(listener));
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            throw new PackageException(e);
        }
    }

    public void assemble(Node node, JcrPackageDefinition def,
                         ProgressTrackerListener listener) throws PackageException, RepositoryException, IOException {
        try {
            // JrVltJcrPackageDefinition.create turns an adapter-wrapped definition back into its
            // Jackrabbit original, so a definition obtained from this manager is passed through
            // without an extra wrapper.
            pMgr.assemble(node, JrVltJcrPackageDefinition.create(def), JrVltProgressTrackerListener.create(listener));
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            throw new PackageException(e);
        }
    }

    public void assemble(JcrPackageDefinition def,
                         ProgressTrackerListener listener, OutputStream out)
            throws IOException, RepositoryException, PackageException {
        try {
            // The assembled package is written to out by the Jackrabbit manager. This method
            // neither closes nor flushes the stream.
            pMgr.assemble(JrVltJcrPackageDefinition.create(def), JrVltProgressTrackerListener.create(listener), out);
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            throw new PackageException(e);
        }
    }

    public void rewrap(JcrPackage pack,
                       ProgressTrackerListener listener) throws PackageException, RepositoryException, IOException {
        try {
            // Same conversion and exception mapping as assemble, applied to rewrapping an existing
            // package.
            pMgr.rewrap(JrVltJcrPackage.create(pack), JrVltProgressTrackerListener.create(listener));
        } catch (org.apache.jackrabbit.vault.packaging.PackageException e) {
            throw new PackageException(e);
        }
    }

    public Node getPackageRoot() throws RepositoryException {
        // Node is a shared JCR type, so the package root needs no conversion.
        return pMgr.getPackageRoot();
    }

    public Node getPackageRoot(boolean noCreate) throws RepositoryException {
        return pMgr.getPackageRoot(noCreate);
    }

    public List<JcrPackage> listPackages() throws RepositoryException {
        // The list-taking overload of JrVltJcrPackageAdapter.create converts the whole list of
        // Jackrabbit packages at once.
        return JrVltJcrPackageAdapter.create(pMgr.listPackages());
    }

    public List<JcrPackage> listPackages(WorkspaceFilter filter) throws RepositoryException {
        // The legacy filter is converted to the Jackrabbit filter type before listing.
        return JrVltJcrPackageAdapter.create(pMgr.listPackages(JrVltWorkspaceFilter.create(filter)));
    }

    public List<JcrPackage> listPackages(String downloadGroup, boolean built)
            throws RepositoryException {
        return JrVltJcrPackageAdapter.create(pMgr.listPackages(downloadGroup, built));
    }
}
