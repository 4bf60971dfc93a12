/*
 * Reads the Go dependencies that godep records in Godeps.json and turns each entry of its "Deps"
 * array into a DependencyInfo of type GO. collectDependencies is the single-call path: when
 * collectDependenciesAtRuntime is set it first runs "godep save", then it locates the file and
 * parses it, and a missing file throws. The split path uses preStepInit, preStepPostInit,
 * getDependenciesFile and parse, where parse flattens the parsed list through
 * convertListToFlatMap. Both paths use parseGoDeps, and each uses cli, fileSeparator and
 * failErrorLevelHandler from the base class.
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

public class GoDependencyManagerGODEP extends GoDependencyManagerAbstract {

    private final Logger logger = LoggerFactory.getLogger(GoDependencyManagerGODEP.class);
    /**
     * extractVersion compares the last dash-separated token of a Comment with this prefix followed
     * by the first seven characters of Rev.
     */
    private static final String GIT_HASH_PREFIX = "g";

    /* --- Constructor --- */

    public GoDependencyManagerGODEP(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime,
        boolean addSha1) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, addSha1);
    }

    /* --- Public methods --- */

    @Override
    public String[] getBomPattern() {
        // Matches any file whose name ends in Godeps.json, at any depth.
        return new String[] {"**/*Godeps.json"};
    }

    /* --- Protected methods --- */

    @Override
    protected List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'godep'");
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        boolean fileExists = false;
        String[] commandArgs = null;
        Boolean commandStatus = null;
        String pathname = null;

        // Only without runtime collection is a root that is itself the Godeps folder read
        // directly. With runtime collection, "godep save" runs in rootDirectory, so the file is
        // looked for in its Godeps subfolder.
        if (!collectDependenciesAtRuntime && rootDirectory.endsWith("Godeps")) {
            pathname = rootDirectory + fileSeparator + "Godeps.json";
        } else {
            pathname = rootDirectory + fileSeparator + "Godeps" + fileSeparator + "Godeps.json";
        }
        File goDepJson = new File(pathname);

        if (collectDependenciesAtRuntime) {
            commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_DEP.getType(), "save");
            commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            // On failure the warning is logged and the failure goes to failErrorLevelHandler. If
            // that handler returns, the method still goes on to read whatever file exists.
            if (!commandStatus) {
                logger.warn("Can't run 'gopm gen' command, output might be outdated.  " + "Run the 'gopm gen' command manually.");
                failErrorLevelHandler.handlefailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger,
                    "preStep");
            }
        }
        // The file check runs after "godep save", so a file that the command creates is read.
        fileExists = goDepJson.isFile();
        if (fileExists) {
            dependencyInfos.addAll(parseGoDeps(goDepJson));
        } else {
            // A missing Godeps.json is fatal here, while parseGoDeps on its own only logs a
            // FileNotFoundException and returns an empty list.
            throw new Exception("Can't find Godeps.json file.  Please make sure 'godep' is installed and make sure " +
                    "'go.collectDependenciesAtRuntime' is set to true or run 'godep save' command");
        }

        return dependencyInfos;
    }

    /**
     * Parses the file with Gson. A root that is not a JSON object yields an empty list. Each
     * "Deps" element must carry string "ImportPath" and "Rev" fields. The list and the import-path
     * map are handed to setInHierarchyTree, which places each entry.
     */
    private List<DependencyInfo> parseGoDeps(File goDeps) throws IOException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        HashMap<String, DependencyInfo> dependencyInfoHashMap = new HashMap<>();
        JsonParser parser = new JsonParser();
        try (FileReader fileReader = new FileReader(goDeps.getPath())) {
            JsonElement dependencyElement = parser.parse(fileReader);
            if (dependencyElement.isJsonObject()) {
                JsonArray deps = dependencyElement.getAsJsonObject().getAsJsonArray("Deps");
                for (int i = 0; i < deps.size(); i++) {
                    DependencyInfo dependencyInfo = new DependencyInfo();
                    JsonObject dep = deps.get(i).getAsJsonObject();
                    String importPath = dep.get("ImportPath").getAsString();
                    dependencyInfo.setGroupId(getGroupId(importPath));
                    dependencyInfo.setArtifactId(importPath);
                    dependencyInfo.setCommit(dep.get("Rev").getAsString());
                    dependencyInfo.setDependencyType(DependencyType.GO);
                    JsonElement commentElement = dep.get("Comment");
                    // The version is derived only after the commit is set, because extractVersion
                    // needs Rev to recognise and strip the hash suffix.
                    dependencyInfo.setVersion(extractVersion(commentElement, dependencyInfo.getCommit()));
                    setSha1(dependencyInfo);
                    setInHierarchyTree(dependencyInfos, dependencyInfoHashMap, dependencyInfo, importPath);
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn("FileNotFoundException: {}", e.getMessage());
            logger.debug("FileNotFoundException: {}", e.getStackTrace());
        }
        return dependencyInfos;
    }

    /**
     * Returns "" when there is no Comment, and the whole Comment when it has no dash or its last
     * token does not match the commit. For example, "v1.2.3-4-gabcdef0" with Rev "abcdef0..."
     * splits into three parts, and the text before the first dash, "v1.2.3", is kept.
     */
    private String extractVersion(JsonElement commentElement, String commit) {
        String version = "";
        if (commentElement != null) {
            version = commentElement.getAsString();
            if (version.indexOf("-") > -1) {
                String[] splitComment = version.split("-");
                // The commit must have at least seven characters for this substring.
                if (splitComment[splitComment.length - 1].equals(GIT_HASH_PREFIX + commit.substring(0, 7))) {
                    // With more than three parts, the version itself contains dashes, so every
                    // part except the last two is rejoined. For example, "v1.0-rc1-5-gabcdef0"
                    // gives "v1.0-rc1".
                    if (splitComment.length > 3) {
                        version = "";
                        for (int j = 0; j < splitComment.length - 2; j++) {
                            version = version.concat(splitComment[j] + "-");
                        }
                        // Drops the dash left after the last joined part.
                        version = version.substring(0, version.length() - 1);
                    } else {
                        version = version.substring(0, version.indexOf("-"));
                    }
                }
            }
        }
        return version;
    }

    @Override
    protected Map<String, DependencyInfo> parse(File goDeps) throws IOException {
        logger.debug("GoDependencyManager GODEP - parse - START - {}", goDeps != null ? goDeps.getPath() : null);

        // Uses the same parsing as collectDependencies, then flattens the hierarchy into a map.
        List<DependencyInfo> dependencyInfos = parseGoDeps(goDeps);
        Map<String, DependencyInfo> resultMap = convertListToFlatMap(dependencyInfos);

        logger.debug("GoDependencyManager GODEP - parse - END - found: {} dependencies", resultMap.size());
        return resultMap;
    }

    @Override
    protected boolean isImprovedResolving() {
        // Returns true; the govendor resolver returns false here.
        return true;
    }

    @Override
    protected boolean preStepInit(String directory){
        logger.debug("GoDependencyManager GODEP - preStepInit - START - {}", directory);

        // "godep save" runs whether or not Godeps.json already exists, unlike govendor's init
        // step, which runs only when its file is missing.
        String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.GO_DEP.getType(), "save");
        boolean commandStatus = cli.runCmdWithoutOutput(directory, commandArgs);

        logger.debug("GoDependencyManager GODEP - preStepInit - END - status: {}", commandStatus);
        return commandStatus;
    }

    @Override
    protected boolean preStepPostInit(String directory) {
        // godep has no second pre-step, so this always reports success.
        return true;
    }

    @Override
    protected File getDependenciesFile(String directory){
        logger.debug("GoDependencyManager GODEP - getDependenciesFile - START - {}", directory);

        String pathname;
        // Unlike collectDependencies, this accepts a directory ending in "Godeps" whatever the
        // runtime flag is. endsWith also matches a name such as "myGodeps".
        if (directory.endsWith("Godeps")) {
            pathname = directory + fileSeparator + "Godeps.json";
        } else {
            pathname = directory + fileSeparator + "Godeps" + fileSeparator + "Godeps.json";
        }
        File goDepJson = new File(pathname);
        // Returns null rather than a File when the file is absent, and callers test for that null.
        if (!goDepJson.isFile()){
            goDepJson = null;
        }

        logger.debug("GoDependencyManager GODEP - getDependenciesFile - END - status: {}", goDepJson != null);
        return goDepJson;
    }

    @Override
    protected String getInitErrorMessage() {
        return "Can't run 'gopm gen' command, output might be outdated, run the 'gopm gen' " +
                "command manually.";
    }

    @Override
    protected String getPostInitErrorMessage() {
        return "";
    }

    @Override
    protected String getFileErrorMessage(){
        return "Can't find Godeps.json file.  Please make sure 'godep' is installed and make sure " +
                "'go.collectDependenciesAtRuntime' is set to true or run 'godep save' command";
    }
}
