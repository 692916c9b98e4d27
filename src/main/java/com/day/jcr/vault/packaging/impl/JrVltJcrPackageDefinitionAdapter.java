/*
 * Lets a Jackrabbit JcrPackageDefinition be used wherever the legacy com.day JcrPackageDefinition
 * interface is expected, mirroring JrVltJcrPackageDefinition. Calls forward to the wrapped
 * Jackrabbit definition, converting legacy arguments to Jackrabbit types and Jackrabbit results
 * back to legacy types. The create factory recognises a JrVltJcrPackageDefinition and returns the
 * legacy object it wraps, so mixing the two wrappers never nests them.
 */
package com.day.jcr.vault.packaging.impl;

import com.day.jcr.vault.fs.api.ProgressTrackerListener;
import com.day.jcr.vault.fs.api.WorkspaceFilter;
import com.day.jcr.vault.fs.config.MetaInf;
import com.day.jcr.vault.fs.impl.CompatHelper;
import com.day.jcr.vault.fs.impl.JrVltMetaInfAdapter;
import com.day.jcr.vault.fs.impl.JrVltProgressTrackerListener;
import com.day.jcr.vault.fs.impl.JrVltWorkspaceFilter;
import com.day.jcr.vault.fs.io.AccessControlHandling;
import com.day.jcr.vault.packaging.Dependency;
import com.day.jcr.vault.packaging.JcrPackageDefinition;
import com.day.jcr.vault.packaging.PackageId;
import com.day.jcr.vault.packaging.VaultPackage;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JrVltJcrPackageDefinitionAdapter implements JcrPackageDefinition {

    /**
     * The wrapped Jackrabbit definition. It is non-null whenever the object was built by create.
     */
    private final org.apache.jackrabbit.vault.packaging.JcrPackageDefinition def;

    private JrVltJcrPackageDefinitionAdapter(org.apache.jackrabbit.vault.packaging.JcrPackageDefinition def) {
        this.def = def;
    }

    /**
     * Used by JrVltJcrPackageDefinition.create to recover the Jackrabbit original when a wrapped
     * definition is passed back across the boundary.
     */
    public org.apache.jackrabbit.vault.packaging.JcrPackageDefinition unwrap() {
        return def;
    }

    /**
     * A JrVltJcrPackageDefinition already holds a legacy definition, so that legacy object is
     * returned as is. Null input returns null, and anything else gets a new wrapper.
     */
    public static JcrPackageDefinition create(final org.apache.jackrabbit.vault.packaging.JcrPackageDefinition def) {
        if (def instanceof JrVltJcrPackageDefinition) {
            return ((JrVltJcrPackageDefinition) def).unwrap();
        }
        return def == null ? null : new JrVltJcrPackageDefinitionAdapter(def);
    }

    public Node getNode() {
        return def.getNode();
    }

    public PackageId getId() {
        // The Jackrabbit id is converted into the legacy PackageId type. setId converts a legacy
        // id into the Jackrabbit type before forwarding.
        return PackageId.create(def.getId());
    }

    public void setId(PackageId id, boolean save) {
        def.setId(PackageId.create(id), save);
    }

    public boolean isUnwrapped() {
        return def.isUnwrapped();
    }

    public boolean isModified() {
        return def.isModified();
    }

    /**
     * The legacy interface has a two-argument form. It is served by the three-argument form with
     * save fixed to false.
     */
    public void unwrap(VaultPackage vaultPackage, boolean force) throws RepositoryException, IOException {
        unwrap(vaultPackage, force, false);
    }

    public void unwrap(VaultPackage vaultPackage, boolean force, boolean save) throws RepositoryException, IOException {
        // The legacy package is converted to the Jackrabbit VaultPackage type before the
        // Jackrabbit unwrap runs.
        def.unwrap(JrVltVaultPackage.create(vaultPackage), force, save);
    }

    public void dumpCoverage(ProgressTrackerListener listener) throws RepositoryException {
        // The legacy listener is wrapped as a Jackrabbit listener, so progress from the Jackrabbit
        // code reaches it.
        def.dumpCoverage(JrVltProgressTrackerListener.create(listener));
    }

    public Dependency[] getDependencies() {
        // The Jackrabbit dependency array is converted to legacy Dependency objects.
        return Dependency.create(def.getDependencies());
    }

    public String get(String name) {
        return def.get(name);
    }

    public boolean getBoolean(String name) {
        return def.getBoolean(name);
    }

    public Calendar getCalendar(String name) {
        return def.getCalendar(name);
    }

    public void set(String name, String value, boolean save) {
        def.set(name, value, save);
    }

    public void set(String name, Calendar value, boolean save) {
        def.set(name, value, save);
    }

    public void set(String name, boolean value, boolean save) {
        def.set(name, value, save);
    }

    public void touch(Calendar value, boolean save) {
        def.touch(value, save);
    }

    public void setFilter(WorkspaceFilter filter, boolean save) {
        // The legacy filter is converted to the Jackrabbit WorkspaceFilter type before being
        // stored on the definition.
        def.setFilter(JrVltWorkspaceFilter.create(filter), save);
    }

    public Calendar getLastModified() {
        return def.getLastModified();
    }

    public String getLastModifiedBy() {
        return def.getLastModifiedBy();
    }

    public Calendar getCreated() {
        return def.getCreated();
    }

    public String getCreatedBy() {
        return def.getCreatedBy();
    }

    public Calendar getLastWrapped() {
        return def.getLastWrapped();
    }

    public String getLastWrappedBy() {
        return def.getLastWrappedBy();
    }

    public Calendar getLastUnwrapped() {
        return def.getLastUnwrapped();
    }

    public String getLastUnwrappedBy() {
        return def.getLastUnwrappedBy();
    }

    public Calendar getLastUnpacked() {
        return def.getLastUnpacked();
    }

    public String getLastUnpackedBy() {
        return def.getLastUnpackedBy();
    }

    @Deprecated
    public boolean requiresRoot() {
        return def.requiresRoot();
    }

    public boolean requiresRestart() {
        return def.requiresRestart();
    }

    public AccessControlHandling getAccessControlHandling() {
        // The Jackrabbit enum value is mapped to the legacy enum by CompatHelper, rather than
        // inline as in the reverse wrapper.
        return CompatHelper.convert(def.getAccessControlHandling());
    }

    public String getDescription() {
        return def.getDescription();
    }

    public long getBuildCount() {
        return def.getBuildCount();
    }

    public MetaInf getMetaInf() throws RepositoryException {
        // The Jackrabbit meta-inf is wrapped so it is seen through the legacy MetaInf interface.
        return JrVltMetaInfAdapter.create(def.getMetaInf());
    }
}
