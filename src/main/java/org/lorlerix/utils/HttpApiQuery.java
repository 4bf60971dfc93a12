/*
 * Sends one HTTP request per call and returns the response body parsed as JSON. A POST turns the
 * whole params map into a JSON request body, while a GET sends no body and reads only the "token"
 * entry, which becomes a JWT Authorization header. A new client is built for each call and closed
 * when the try block ends. Every caught exception and a null response lead to a null result.
 */
package org.lorlerix.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class HttpApiQuery {
    private static final Logger logger = LoggerFactory.getLogger(HttpApiQuery.class);
    private static final String CONTENT_TYPE = "content-type";
    private static final String TOKEN = "token";

    /**
     * Any type other than POST takes the GET branch. A null type fails inside the try, so the last
     * catch handles it and the method returns null.
     */
    public static JsonElement getHttpResponse(String apiUrl, Map<String,String> params, HttpApiQueryType type) {
        logger.debug("getting http response from {}", apiUrl);
        ObjectMapper objectMapper = new ObjectMapper();
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpUriRequest request;
            if (type.equals(HttpApiQueryType.POST)) {
                request = new HttpPost(apiUrl);
                // For POST the token travels inside the body with the other entries, e.g. {"token"
                // : "x"} with indentation, and no Authorization header is added.
                String requestBody = objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(params);
                StringEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
                request.addHeader(CONTENT_TYPE, "application/json");
                ((HttpPost)request).setEntity(entity);
            } else {
                request = new HttpGet(apiUrl);
                // On GET this is the only entry read; other params are not appended to the URL.
                if (params.get(TOKEN)!=null) {
                    request.addHeader("Authorization", "JWT " + params.get(TOKEN));
                }
            }

            HttpResponse response = client.execute(request);
            if (response != null) {
                // The body is read here, inside the try, because the client that owns the
                // connection is closed as soon as the block ends.
                String jsonString = EntityUtils.toString(response.getEntity());
                // The status code is not checked, so an error response is parsed the same way as a
                // successful one.
                return new JsonParser().parse(jsonString);
            }
            logger.warn("Failed to get response from {}", apiUrl);
        } catch (JsonProcessingException e) {
            logger.warn("getHttpResponse JsonProcessingException: {}", e.getMessage());
            logger.debug("getHttpResponse JsonProcessingException: {}", e.getStackTrace());
        } catch (ClientProtocolException e) {
            logger.warn("getHttpResponse ClientProtocolException: {}", e.getMessage());
            logger.debug("getHttpResponse ClientProtocolException: {}", e.getStackTrace());
        } catch (IOException e) {
            logger.warn("getHttpResponse IOException: {}", e.getMessage());
            logger.debug("getHttpResponse IOException: {}", e.getStackTrace());
        } catch (Exception e) {
            logger.warn("getHttpResponse Exception: {}", e.getMessage());
            logger.debug("getHttpResponse Exception: {}", e.getStackTrace());
        }
        // Reached on a null response or after any logged exception.
        return null;
    }
}
