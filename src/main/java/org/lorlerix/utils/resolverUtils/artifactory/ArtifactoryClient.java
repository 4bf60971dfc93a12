/*
 * Keeps one lazily created ArtifactoryClient that holds a single Artifactory connection. Each
 * buildArtifactoryClient call replaces the stored connection, probes the server with a GET on
 * "api", and returns the connection with a flag saying whether the probe passed. getArtifactory
 * hands back whatever the most recent build stored.
 */
package org.lorlerix.utils.resolverUtils.artifactory;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.StatusLine;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;
import org.jfrog.artifactory.client.ArtifactoryRequest;
import org.jfrog.artifactory.client.ArtifactoryResponse;
import org.jfrog.artifactory.client.impl.ArtifactoryRequestImpl;
import org.slf4j.Logger;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.logger.LoggerFactory;

public class ArtifactoryClient {
    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryClient.class);
    /**
     * Shared by every caller of the instance, and overwritten by each build that has credentials,
     * even when its check then fails.
     */
    private Artifactory artifactoryClient;
    private static ArtifactoryClient instance = null;

    private ArtifactoryClient() {
    }

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static ArtifactoryClient getInstance() {
        if (instance == null) {
            instance = new ArtifactoryClient();
        }
        return instance;
    }

    /**
     * An access token takes priority when it is not blank, even if a username and password are
     * also given. The Boolean is false only for missing credentials, a 404 HTML page, a 401, or an
     * IOException.
     */
    public Pair<Artifactory, Boolean> buildArtifactoryClient(String artifactoryHostUrl, String userName,
                                                             String userPassword, String accessToken) {
        try {
            if (StringUtils.isNotBlank(accessToken)) {
                artifactoryClient = ArtifactoryClientBuilder.create()
                        .setUrl(artifactoryHostUrl)
                        .setAccessToken(accessToken)
                        .build();
            } else if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(userPassword)) {
                artifactoryClient = ArtifactoryClientBuilder.create()
                        .setUrl(artifactoryHostUrl)
                        .setUsername(userName)
                        .setPassword(userPassword)
                        .build();
            } else {
                logger.warn("Artifactory was not able to connect since credentials are not filled");
                // Nothing is rebuilt on this path, so the pair carries the previously built
                // client, or null if none was ever built.
                return new Pair<>(artifactoryClient, false);
            }
            // The probe request targets the "api" path under the host URL and asks for a JSON
            // response.
            ArtifactoryRequest repositoryRequest = new ArtifactoryRequestImpl()
                    .apiUrl("api")
                    .method(ArtifactoryRequest.Method.GET)
                    .responseType(ArtifactoryRequest.ContentType.JSON);

            ArtifactoryResponse response = artifactoryClient.restCall(repositoryRequest);
            StatusLine status = response.getStatusLine();
            // Only a 404 whose body begins with an HTML doctype counts as a wrong URL. A 404 with
            // any other body, and statuses such as 403 or 500, fall through to the true result.
            if ((status.getStatusCode()) == 404 && response.getRawBody().startsWith("<!doctype html>")) {
                logger.warn("Error: Artifactory URL {} wasn't found" , artifactoryHostUrl);
                return new Pair<>(artifactoryClient, false);
            }

            if (status.getStatusCode() == 401) {
                logger.warn("Error: Artifactory credentials are wrong.");
                return new Pair<>(artifactoryClient, false);
            }
        } catch (IOException e) {
            logger.warn("Failed to build JFrog Artifactory account. Please verify Artifactory URL '{}' is correct.", artifactoryHostUrl);
            logger.debug("Failed to build JFrog Artifactory account. Exception: '{}'", e.getMessage());
            // The field may already hold the client built in this call, since the failure can come
            // from restCall.
            return new Pair<>(artifactoryClient, false);
        }
        return new Pair<>(artifactoryClient, true);
    }

    /**
     * Returns null until a build call has assigned a client.
     */
    public Artifactory getArtifactory() {
        return artifactoryClient;
    }


}
