/*
 * Exposes a Jackrabbit PackageManager through the legacy com.day PackageManager interface for file
 * and session based work. Legacy export options and packages are converted to Jackrabbit types
 * before each call, and returned packages are wrapped back as legacy VaultPackage objects.
 * JrVltJcrPackageManagerAdapter extends this class, so these operations are shared by the
 * repository-backed adapter.
 */
package com.day.jcr.vault.packaging.impl;

import com.day.jcr.vault.packaging.ExportOptions;
import com.day.jcr.vault.packaging.PackageManager;
import com.day.jcr.vault.packaging.VaultPackage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class JrVltPackageManagerAdapter implements PackageManager {

    /**
     * The Jackrabbit manager that every call is forwarded to.
     */
    private final org.apache.jackrabbit.vault.packaging.PackageManager pMgr;

    public JrVltPackageManagerAdapter(org.apache.jackrabbit.vault.packaging.PackageManager pMgr) {
        this.pMgr = pMgr;
    }
    
    public VaultPackage open(final File file) throws IOException {
        return JrVltVaultPackageAdapter.create(pMgr.open(file));
    }

    public VaultPackage open(final File file, final boolean strict) throws IOException {
        return JrVltVaultPackageAdapter.create(pMgr.open(file, strict));
    }

    public VaultPackage assemble(final Session session,
                                 final ExportOptions opts, final File tmpFile)
            throws IOException, RepositoryException {
        // The options are converted by calling a method on them, so a null opts throws
        // NullPointerException before the manager is reached.
        return JrVltVaultPackageAdapter.create(pMgr.assemble(session, opts.toJrVltExportOptions(), tmpFile));
    }

    public void assemble(final Session session, final ExportOptions opts, final OutputStream out)
            throws IOException, RepositoryException {
        pMgr.assemble(session, opts.toJrVltExportOptions(), out);
    }

    public VaultPackage rewrap(final ExportOptions opts, final VaultPackage pack,
                               final File file) throws IOException, RepositoryException {
        // The legacy package is converted with JrVltVaultPackage.create, which hands back the
        // original Jackrabbit package when given an adapter.
        return JrVltVaultPackageAdapter.create(pMgr.rewrap(opts.toJrVltExportOptions(), JrVltVaultPackage.create(pack),
                file));
    }

    public void rewrap(ExportOptions opts, VaultPackage pack, OutputStream out) throws IOException {
        // The stream form declares no RepositoryException, unlike the file form above.
        pMgr.rewrap(opts.toJrVltExportOptions(), JrVltVaultPackage.create(pack), out);
    }
}
