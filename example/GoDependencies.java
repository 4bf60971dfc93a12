/*
 * Runs the godep and govendor managers, each with every option off, on the folder given as the
 * first argument. For each it prints the manager's class name, then each dependency with its
 * children right after it, depth first.
 */
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerAbstract;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerGODEP;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerGOVENDOR;

/**
 * Prints the Go dependencies that Godeps/Godeps.json and vendor/vendor.json of a folder list:
 * artifact id, version, commit and group id, sub-packages included.
 */
public class GoDependencies {

    public static void main(String[] args) {
        GoDependencyManagerAbstract[] managers = {
            new GoDependencyManagerGODEP(false, false, false), new GoDependencyManagerGOVENDOR(false, false, false)};
        for (GoDependencyManagerAbstract manager : managers) {
            System.out.println(manager.getClass().getSimpleName() + ":");
            try {
                print(manager.getDependencies(args[0]), new HashSet<>());
            } catch (Exception e) {
                // A failing manager, or a missing argument, prints its message here, and the loop
                // goes on to the next manager.
                System.out.println("  " + e.getMessage());
            }
        }
    }

    private static void print(Collection<DependencyInfo> dependencies, Set<DependencyInfo> printed) {
        for (DependencyInfo dependency : dependencies) {
            // add returns false for a dependency already printed. DependencyInfo keeps Object's
            // equals, so this means the same object, which stops repeats and cycles.
            if (printed.add(dependency)) {
                System.out.println("  " + dependency.getArtifactId() + " " + dependency.getVersion() + " "
                        + dependency.getCommit() + " " + dependency.getGroupId());
                print(dependency.getChildren(), printed);
            }
        }
    }
}
