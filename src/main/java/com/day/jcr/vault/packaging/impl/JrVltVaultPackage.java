/*
 * Lets a legacy com.day VaultPackage be used wherever the Jackrabbit VaultPackage interface is
 * expected. Each method forwards to the wrapped package, converting ids, meta-inf, dependencies,
 * the archive and the access control enum into Jackrabbit types. extract converts in both
 * directions: import options go to the legacy type, and a legacy PackageException comes back as a
 * Jackrabbit one. The create factory returns the Jackrabbit original when given a
 * JrVltVaultPackageAdapter, so wrappers do not nest.
 */
package com.day.jcr.vault.packaging.impl;

import com.day.jcr.vault.fs.impl.JrVltArchive;
import com.day.jcr.vault.fs.impl.JrVltMetaInf;

import java.io.File;
import java.util.Calendar;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.vault.fs.config.MetaInf;
import org.apache.jackrabbit.vault.fs.io.AccessControlHandling;
import org.apache.jackrabbit.vault.fs.io.Archive;
import org.apache.jackrabbit.vault.fs.io.ImportOptions;
import org.apache.jackrabbit.vault.packaging.Dependency;
import org.apache.jackrabbit.vault.packaging.PackageException;
import org.apache.jackrabbit.vault.packaging.PackageId;
import org.apache.jackrabbit.vault.packaging.VaultPackage;

public class JrVltVaultPackage implements VaultPackage {

    /**
     * The wrapped legacy package. It is non-null when built through create.
     */
    private final com.day.jcr.vault.packaging.VaultPackage pkg;

    private JrVltVaultPackage(com.day.jcr.vault.packaging.VaultPackage pkg) {
        this.pkg = pkg;
    }

    public com.day.jcr.vault.packaging.VaultPackage unwrap() {
        return pkg;
    }

    /**
     * Example: if a Jackrabbit package P was wrapped into adapter A, create(A) gives back P. Null
     * input gives null.
     */
    public static VaultPackage create(final com.day.jcr.vault.packaging.VaultPackage pkg) {
        if (pkg instanceof JrVltVaultPackageAdapter) {
            return ((JrVltVaultPackageAdapter) pkg).unwrap();
        }
        return pkg == null ? null : new JrVltVaultPackage(pkg);
    }

    @Override
    public void extract(Session session, ImportOptions opts) throws RepositoryException, PackageException {
        try {
            // The Jackrabbit import options are converted to the legacy type the wrapped package
            // expects.
            pkg.extract(session, com.day.jcr.vault.fs.io.ImportOptions.create(opts));
        } catch (com.day.jcr.vault.packaging.PackageException e) {
            // The legacy exception converts itself, so callers of the Jackrabbit interface see
            // only the Jackrabbit PackageException type.
            throw e.toJrVltPackageException();
        }
    }

    @Override
    public PackageId getId() {
        return com.day.jcr.vault.packaging.PackageId.create(pkg.getId());
    }

    @Override
    public boolean isValid() {
        return pkg.isValid();
    }

    @Override
    public boolean isClosed() {
        return pkg.isClosed();
    }

    @Override
    public MetaInf getMetaInf() {
        return JrVltMetaInf.create(pkg.getMetaInf());
    }

    @Override
    public long getSize() {
        return pkg.getSize();
    }

    @Override
    public Calendar getLastModified() {
        return pkg.getLastModified();
    }

    @Override
    public String getLastModifiedBy() {
        return pkg.getLastModifiedBy();
    }

    @Override
    public Calendar getCreated() {
        return pkg.getCreated();
    }

    @Override
    public String getCreatedBy() {
        return pkg.getCreatedBy();
    }

    @Override
    public Calendar getLastWrapped() {
        return pkg.getLastWrapped();
    }

    @Override
    public String getLastWrappedBy() {
        return pkg.getLastWrappedBy();
    }

    @Override
    public String getDescription() {
        return pkg.getDescription();
    }

    @Override
    @Deprecated
    public boolean requiresRoot() {
        return pkg.requiresRoot();
    }

    @Override
    public Dependency[] getDependencies() {
        // The legacy dependency array is converted into Jackrabbit Dependency objects.
        return com.day.jcr.vault.packaging.Dependency.toJrVltDependencies(pkg.getDependencies());
    }

    @Override
    public AccessControlHandling getACHandling() {
        // The conversion matches enum constants by name. A name missing from the Jackrabbit enum
        // makes valueOf throw IllegalArgumentException, and a null handling value gives null.
        com.day.jcr.vault.fs.io.AccessControlHandling ac = pkg.getACHandling();
        return ac == null ? null : AccessControlHandling.valueOf(ac.name());
    }

    @Override
    public File getFile() {
        return pkg.getFile();
    }

    @Override
    public void close() {
        // Closing forwards to the wrapped package, so isClosed afterwards reports that package's
        // state.
        pkg.close();
    }

    @Override
    public Archive getArchive() {
        // The legacy archive is wrapped as the Jackrabbit Archive type on every call.
        return JrVltArchive.create(pkg.getArchive());
    }
}
