/* Stand-in for Clarity PPM's com.ca.ppm.rest.resource.CustomerResourceHandler: an in-process REST API keeping JSON resources in memory by path. */
package com.ca.ppm.rest.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process Clarity REST API (/ppm/rest/v1/...). Resources are kept by URI
 * path: a created resource gets an "_internalId" and lives at
 * collection path + "/" + id. Answers are JSON text; an unknown path answers
 * {"httpStatus":404,"errorMessage":"..."}.
 * 
 */
public class CustomerResourceHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<String, ObjectNode> RESOURCES = new LinkedHashMap<>();
	private static long nextId = 5000000;

	/** POST: stores the body as a new resource of the collection */
	public String createResource(String uri, Map<String, String> headers, String body) throws IOException, URISyntaxException {
		return execute("POST", uri, body);
	}

	/** GET of one resource */
	public String retrieveResource(String uri, Map<String, String> headers) throws IOException, URISyntaxException {
		return execute("GET", uri, null);
	}

	/** GET of a collection: {"_results":[...],"_totalCount":n}, at most the query parameter limit of results */
	public String retrieveResources(String uri, Map<String, String> headers) throws IOException, URISyntaxException {
		return execute("LIST", uri, null);
	}

	/** PUT: replaces the resource with the body */
	public String updateResource(String uri, Map<String, String> headers, String body) throws IOException, URISyntaxException {
		return execute("PUT", uri, body);
	}

	/** PATCH: sets the fields of the body on the resource */
	public String mergeResource(String uri, Map<String, String> headers, String body) throws IOException, URISyntaxException {
		return execute("PATCH", uri, body);
	}

	/** DELETE: removes the resource */
	public String deleteResource(String uri, Map<String, String> headers, String body) throws IOException, URISyntaxException {
		return execute("DELETE", uri, null);
	}

	private static String execute(String verb, String uri, String body) throws IOException, URISyntaxException {
		String path = new URI(uri).getPath().replaceAll("/+", "/").replaceAll("/$", "");
		synchronized (RESOURCES) {
			if (verb.equals("POST")) {
				ObjectNode resource = (ObjectNode) MAPPER.readTree(body);
				resource.put("_internalId", ++nextId);
				RESOURCES.put(path + "/" + nextId, resource);
				return resource.toString();
			}
			if (verb.equals("LIST")) {
				ObjectNode answer = MAPPER.createObjectNode();
				ArrayNode results = answer.putArray("_results");
				String query = new URI(uri).getQuery();
				int limit = query != null && query.matches("(.*&)?limit=\\d+(&.*)?") ? Integer.parseInt(query.replaceAll("(.*&)?limit=(\\d+)(&.*)?", "$2")) : Integer.MAX_VALUE;
				int total = 0;
				for (Map.Entry<String, ObjectNode> entry : RESOURCES.entrySet()) {
					if (entry.getKey().startsWith(path + "/") && entry.getKey().indexOf('/', path.length() + 1) < 0 && total++ < limit) results.add(entry.getValue());
				}
				return answer.put("_totalCount", total).toString();
			}

			ObjectNode resource = RESOURCES.get(path);
			if (resource == null) {
				return MAPPER.createObjectNode().put("httpStatus", 404).put("errorMessage", "No resource at " + path).toString();
			}
			switch (verb) {
				case "PUT":
					ObjectNode replacement = (ObjectNode) MAPPER.readTree(body);
					replacement.set("_internalId", resource.get("_internalId"));
					RESOURCES.put(path, replacement);
					return replacement.toString();
				case "PATCH":
					JsonNode id = resource.get("_internalId");
					resource.setAll((ObjectNode) MAPPER.readTree(body));
					resource.set("_internalId", id);
					return resource.toString();
				case "DELETE":
					RESOURCES.remove(path);
					return "{}";
				default:
					return resource.toString();
			}
		}
	}
}
