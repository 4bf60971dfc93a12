/*
 * Holds one resolved dependency's coordinates, commit, optional SHA-1 and ecosystem type as plain
 * settable fields. The dependencies under it sit in a mutable child collection that resolvers fill
 * in place.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One dependency found by a resolver, with the dependencies nested under it as its children.
 */
public class DependencyInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String commit;
    /**
     * Left null unless setSha1 is called; GoDependencyManagerAbstract.setSha1 fills it with a hex
     * SHA-1 digest.
     */
    private String sha1;
    private DependencyType dependencyType;
    /**
     * Final and created empty, so getChildren never returns null. Callers add to the returned
     * collection directly, as setInHierarchyTree does, and there is no setter.
     */
    private final Collection<DependencyInfo> children = new ArrayList<>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }
}
