/*
 * Lets a legacy com.day package definition be used wherever the Jackrabbit JcrPackageDefinition
 * interface is expected. Each method forwards to the wrapped legacy definition. Arguments and
 * results whose types differ between the two APIs are converted on the way through: ids, packages,
 * listeners, filters, dependencies, meta-inf and the access control enum.
 * JrVltJcrPackageDefinitionAdapter wraps in the opposite direction. The create factories of the
 * two classes unwrap each other's wrappers, so a definition that crosses the boundary and comes
 * back is the original object and not a stack of wrappers. Instances are made only through create.
 */
package com.day.jcr.vault.packaging.impl;

import com.day.jcr.vault.fs.impl.JrVltMetaInf;
import com.day.jcr.vault.fs.impl.JrVltProgressTrackerListenerAdapter;
import com.day.jcr.vault.fs.impl.JrVltWorkspaceFilter;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.vault.fs.api.ProgressTrackerListener;
import org.apache.jackrabbit.vault.fs.api.WorkspaceFilter;
import org.apache.jackrabbit.vault.fs.config.MetaInf;
import org.apache.jackrabbit.vault.fs.io.AccessControlHandling;
import org.apache.jackrabbit.vault.packaging.Dependency;
import org.apache.jackrabbit.vault.packaging.JcrPackageDefinition;
import org.apache.jackrabbit.vault.packaging.PackageId;
import org.apache.jackrabbit.vault.packaging.VaultPackage;

public class JrVltJcrPackageDefinition implements JcrPackageDefinition {

    /**
     * The wrapped legacy definition. Because create returns null for null input, a built wrapper
     * never holds null here.
     */
    private final com.day.jcr.vault.packaging.JcrPackageDefinition def;

    /**
     * Private so that every instance comes from create, which handles null input and wrapper
     * unwrapping first.
     */
    private JrVltJcrPackageDefinition(com.day.jcr.vault.packaging.JcrPackageDefinition def) {
        this.def = def;
    }

    /**
     * Hands back the legacy object. JrVltJcrPackageDefinitionAdapter.create calls this so that
     * converting back yields the original definition.
     */
    public com.day.jcr.vault.packaging.JcrPackageDefinition unwrap() {
        return def;
    }

    /**
     * Example: if Jackrabbit definition J was wrapped into adapter A, create(A) returns J itself
     * rather than a new wrapper around A.
     */
    public static JcrPackageDefinition create(final com.day.jcr.vault.packaging.JcrPackageDefinition def) {
        if (def instanceof JrVltJcrPackageDefinitionAdapter) {
            return ((JrVltJcrPackageDefinitionAdapter) def).unwrap();
        }
        // Null in gives null out, so callers can pass an absent definition straight through.
        return def == null ? null : new JrVltJcrPackageDefinition(def);
    }

    public Node getNode() {
        return def.getNode();
    }

    public PackageId getId() {
        // The legacy PackageId class does the conversion to the Jackrabbit id type. setId below
        // converts in the other direction.
        return com.day.jcr.vault.packaging.PackageId.create(def.getId());
    }

    public void setId(PackageId id, boolean save) {
        def.setId(com.day.jcr.vault.packaging.PackageId.create(id), save);
    }

    public boolean isUnwrapped() {
        return def.isUnwrapped();
    }

    public boolean isModified() {
        return def.isModified();
    }

    public void unwrap(VaultPackage vaultPackage, boolean force, boolean save) throws RepositoryException, IOException {
        // The Jackrabbit package is turned into the legacy VaultPackage type before being handed
        // to the legacy unwrap. The force and save flags pass through unchanged.
        def.unwrap(JrVltVaultPackageAdapter.create(vaultPackage), force, save);
    }

    public void dumpCoverage(ProgressTrackerListener listener) throws RepositoryException {
        // The Jackrabbit listener is adapted to the listener type the legacy definition accepts,
        // so coverage reported by the legacy code reaches the caller's listener.
        def.dumpCoverage(JrVltProgressTrackerListenerAdapter.create(listener));
    }

    public Dependency[] getDependencies() {
        // Converts the legacy dependency array element by element into the Jackrabbit Dependency
        // type.
        return com.day.jcr.vault.packaging.Dependency.toJrVltDependencies(def.getDependencies());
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
        // The Jackrabbit filter is converted to the legacy WorkspaceFilter type that the wrapped
        // definition stores.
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
        // The conversion matches enum constants by name. A legacy constant with no Jackrabbit
        // constant of the same name makes valueOf throw IllegalArgumentException. A null result
        // from the wrapped definition gives null.
        com.day.jcr.vault.fs.io.AccessControlHandling ac = def.getAccessControlHandling();
        return ac == null ? null : AccessControlHandling.valueOf(ac.name());
    }

    public String getDescription() {
        return def.getDescription();
    }

    public long getBuildCount() {
        return def.getBuildCount();
    }

    public MetaInf getMetaInf() throws RepositoryException {
        // The legacy meta-inf is wrapped as the Jackrabbit MetaInf type. A RepositoryException
        // from the wrapped definition propagates unchanged.
        return JrVltMetaInf.create(def.getMetaInf());
    }
}
