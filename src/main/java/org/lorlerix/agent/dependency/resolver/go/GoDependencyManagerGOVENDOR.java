/*
 * Reads the packages that govendor records in vendor.json and maps each entry of its "package"
 * array to a DependencyInfo of type GO. collectDependencies checks for the file first. With
 * runtime collection on, it runs "govendor init" only when the file is missing, and then runs
 * "govendor add +external" when the file existed or init succeeded. Without runtime collection a
 * missing file throws, and a failed init also throws. The split path does the same steps through
 * preStepInit (init only when getDependenciesFile returns null), preStepPostInit (add +external)
 * and parse, which flattens the result through convertListToFlatMap.
 */
package org.lorlerix.agent.dependency.resolver.go;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.utils.logger.LoggerFactory;

public class GoDependencyManagerGOVENDOR extends GoDependencyManagerAbstract {

    private final Logger logger = LoggerFactory.getLogger(GoDependencyManagerGOVENDOR.class);

    /* --- Constructor --- */

    public GoDependencyManagerGOVENDOR(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime,
        boolean addSha1) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, addSha1);
    }

    /* --- Public methods --- */

    @Override
    public String[] getBomPattern() {
        // Matches any file whose name ends in vendor.json, at any depth.
        return new String[] {"**/*vendor.json"};
    }

    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'govendor'");
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        boolean fileExists = false;
        String[] commandArgs = null;
        Boolean statusInit = null;
        Boolean statusAdd = null;
        String pathname = null;

        // Only without runtime collection is a root that is itself the vendor folder read
        // directly. Otherwise the vendor subfolder is appended, which is where govendor init run
        // in rootDirectory is expected to put the file.
        if (!collectDependenciesAtRuntime && rootDirectory.endsWith("vendor")) {
            pathname = rootDirectory + fileSeparator + "vendor.json";
        } else {
            pathname = rootDirectory + fileSeparator + "vendor" + fileSeparator + "vendor.json";
        }
        File goVendorJson = new File(pathname);
        // fileExists records the state before any command runs; later steps still parse this same
        // path.
        fileExists = goVendorJson.isFile();

        if (collectDependenciesAtRuntime) {
            if (!fileExists){
                commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_VENDOR.getType(), "init");
                statusInit = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            }
            // Cases: file present skips init and runs add; file missing with a successful init
            // runs add; file missing with a failed init skips add and throws below.
            if (fileExists || (statusInit != null && statusInit)) {
                commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_VENDOR.getType(), "add +external");
                statusAdd = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
                // A failed add is logged and passed to failErrorLevelHandler, but parsing still
                // goes ahead with whatever file is present.
                if (!statusAdd) {
                    logger.warn("Can't run 'govendor add +external' command, output might be outdated.  " +
                            "Run the 'govendor add +external' command manually.");
                    failErrorLevelHandler.handlefailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger,
                        "preStep");
                }
            }
        } else if (!collectDependenciesAtRuntime && !fileExists){
            throw new Exception("Can't find vendor.json file.  Make sure 'go.collectDependenciesAtRuntime' is " +
                    "set to true or run the 'dep init' command.");
        }

        // statusInit is non-null only when init was attempted, so this fires only for a failed
        // init.
        if (statusInit != null && !statusInit){
            throw new Exception("Can't find vendor.json file.  Please make sure 'govendor' is installed and " +
                    "make sure 'go.collectDependenciesAtRuntime' is set to true or run 'govendor init' " +
                    "command");
        }

        // If the file still does not exist here, parseGoVendor logs the FileNotFoundException and
        // returns an empty list instead of throwing.
        dependencyInfos.addAll(parseGoVendor(goVendorJson));
        return dependencyInfos;
    }

    /**
     * Parses the file with Gson. A root that is not an object, or a missing "package" array,
     * yields an empty list. Each package must carry string "path" and "revision" fields, while
     * "version" is optional.
     */
    private List<DependencyInfo> parseGoVendor(File goVendor) throws IOException{
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        HashMap<String, DependencyInfo> dependencyInfoHashMap = new HashMap<>();
        JsonParser parser = new JsonParser();
        try (FileReader fileReader = new FileReader(goVendor.getPath())) {
            JsonElement dependencyElement = parser.parse(fileReader);
            if (dependencyElement.isJsonObject()) {
                JsonArray packages = dependencyElement.getAsJsonObject().getAsJsonArray("package");
                if (packages != null) {
                    logger.debug("Number of packeges in json: {}", packages.size());

                    for (int i = 0; i < packages.size(); i++) {
                        logger.debug("Packeges in json #{} : {}", i, packages.get(i));

                        DependencyInfo dependencyInfo = new DependencyInfo();
                        JsonObject pck = packages.get(i).getAsJsonObject();
                        String name = pck.get("path").getAsString();
                        dependencyInfo.setGroupId(getGroupId(name));
                        dependencyInfo.setArtifactId(name);
                        dependencyInfo.setCommit(pck.get("revision").getAsString());
                        dependencyInfo.setDependencyType(DependencyType.GO);
                        // setSha1 is called before the version field is assigned, so it sees the
                        // entry without a version.
                        setSha1(dependencyInfo);
                        // Without a "version" field, the entry keeps whatever version
                        // DependencyInfo starts with.
                        if (pck.get("version") != null){
                            dependencyInfo.setVersion(pck.get("version").getAsString());
                        }
                        // The package path serves as the key in dependencyInfoHashMap for
                        // setInHierarchyTree.
                        setInHierarchyTree(dependencyInfos, dependencyInfoHashMap, dependencyInfo, name);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn("FileNotFoundException: {}", e.getMessage());
            logger.debug("FileNotFoundException: {}", e);
        }

        return dependencyInfos;
    }

    @Override
    public boolean isImprovedResolving() {
        // Returns false; the godep resolver returns true here.
        return false;
    }

    @Override
    public boolean preStepInit(String directory){
        logger.debug("GoDependencyManager GOVENDOR - preStepInit - START - {}", directory);

        File dependenciesFile = getDependenciesFile(directory);
        // Starts as true, so an existing vendor.json counts as a successful init without running
        // any command.
        boolean statusInit = true;
        if (dependenciesFile == null) {
            String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_VENDOR.getType(), "init");
            statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
        }

        logger.debug("GoDependencyManager GOVENDOR - preStepInit - END - status: {}", statusInit);
        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory){
        logger.debug("GoDependencyManager GOVENDOR - preStepPostInit - START - {}", directory);

        // Runs on every call, whether or not init ran.
        String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_VENDOR.getType(), "add +external");
        boolean statusAdd = cli.runCmdWithoutOutput(directory, commandArgs);

        logger.debug("GoDependencyManager GOVENDOR - preStepPostInit - END - status: {}", statusAdd);
        return statusAdd;
    }

    @Override
    public File getDependenciesFile(String directory){
        logger.debug("GoDependencyManager GOVENDOR - getDependenciesFile - START - {}", directory);

        String pathname;
        // Unlike collectDependencies, this accepts a directory ending in "vendor" whatever the
        // runtime flag is.
        if (directory.endsWith("vendor")) {
            pathname = directory + fileSeparator + "vendor.json";
        } else {
            pathname = directory + fileSeparator + "vendor" + fileSeparator + "vendor.json";
        }
        File goVendorJson = new File(pathname);
        // Returns null when the file is absent; preStepInit relies on that null to decide whether
        // to run init.
        if (!goVendorJson.isFile()){
            goVendorJson = null;
        }

        logger.debug("GoDependencyManager GOVENDOR - getDependenciesFile - END - status: {}", goVendorJson != null);
        return goVendorJson;
    }

    @Override
    public Map<String, DependencyInfo> parse(File file) {
        logger.debug("GoDependencyManager GOVENDOR - parse - START - {}", file != null ? file.getPath() : null);

        List<DependencyInfo> dependencyInfos = null;
        try {
            dependencyInfos = parseGoVendor(file);
        } catch (IOException e){
            logger.warn("GoDependencyManager GOVENDOR - parse - error parsing file: {}", e.getMessage());
            logger.debug("GoDependencyManager GOVENDOR - parse - exception occurred.", e);
        }
        Map<String, DependencyInfo> resultMap = convertListToFlatMap(dependencyInfos);

        logger.debug("GoDependencyManager GOVENDOR - parse - END - found: {} dependencies", resultMap.size());
        return resultMap;
    }

    @Override
    public String getInitErrorMessage() {
        return "Can't run 'govendor init' command, output might be outdated.  Run the 'govendor init' " +
                "command manually.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "Can't run 'govendor add +external' command, output might be outdated.  " +
                "Run the 'govendor add +external' command manually.";
    }

    @Override
    public String getFileErrorMessage() {
        return "Can't find vendor.json file.  Make sure 'go.collectDependenciesAtRuntime' is set to true or " +
                "run the 'dep init' command.";
    }
}
