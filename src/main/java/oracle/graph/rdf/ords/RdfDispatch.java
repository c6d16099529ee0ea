/*
 * Serves a REST interface over RDF networks in the database. Each verb handler resolves the
 * matched path template and builds a NetworkIdentifier from the owner and name template
 * parameters. It then asks RdfRestHandler for an operation code and switches to a handler for
 * collections, single resources, creating or dropping networks, models, entailments and virtual
 * models, SPARQL queries and updates, SPARQL-to-SQL translation, graph store operations or text
 * search. GET needs the reader privilege and every other method the developer privilege. Handlers
 * write their own body and report failures through sendError, which sets the error status; they
 * return true only on success, and only then does the verb handler set its success status.
 */
package oracle.graph.rdf.ords;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.json.JSONParserEOFException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.graph.rdf.ords.constants.MimeType;
import oracle.graph.rdf.ords.exception.UnsupportedMediaTypeException;
import oracle.graph.rdf.ords.logging.RdfOrdsLogger;
import oracle.graph.rdf.ords.util.SecurityUtils;
import oracle.spatial.rdf.client.InvalidResourceException;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.TokenMgrError;

/* REST Summary
 * 
 * (networks)      URLs   = /database/rdf/networks/
 *                 GET    = Return RDF networks 
 * (network)       URLs   = /database/rdf/networks/:network_owner,network_name/ 
 *                 GET    = Returns info about the specified RDF network 
 *                 PUT    = Create the specified RDF network 
 *                 DELETE = Drop the specified RDF network 
 * (models)        URLs   = /database/rdf/networks/:network_owner,network_name/models/ 
 *                 GET    = Return all models in the specified RDF network
 * (entailments)   URLs   = /database/rdf/networks/:network_owner,network_name/entailments/ 
 *                 GET    = Return all entailments in the specified RDF network 
 * (vmodels)       URLs   = /database/rdf/networks/:network_owner,network_name/virtual_models/ 
 *                 GET    = Return all virtual models in the specified RDF network 
 * (model)         URLs   = /database/rdf/networks/:network_owner,network_name/models/:model_name
 *                 GET    = Return info about the specified RDF model
 *                 PUT    = Create the specified model
 *                 DELETE = Drop the specified model 
 * (entailment)    URLs   = /database/rdf/networks/:network_owner,network_name/entailments/:entailment_name
 *                 GET    = Return info about the specified entailment 
 *                 PUT    = Create the specified entailment 
 *                 DELETE = Drop the specified entailment 
 * (vmodel)        URLs   = /database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name
 *                 GET    = Return info about the specified virtual model 
 *                 PUT    = Create the specified virtual model 
 *                 DELETE = Drop the specified virtual model 
 * (sparqlToSql)   URLs   =  /database/rdf/networks/:network_owner,network_name/models/:model_name/sparql2sql/1.1
 *                          Generation of SQL fragment string from a SPARQL query
 * (sparql)        URLs   = /database/rdf/networks/:network_owner,network_name/models/:model_name/sparql/1.1 
 *                 GET    = SPARQL retrieval 
 *                 POST   = SPARQL retrieval, or SPARQL update 
 * (graph)         URLs   = /database/rdf/networks/:network_owner,network_name/models/:model_name/graph_store/1.1 
 *                 GET    = Return all triples in specified model optionally restricted to specified graph
 *                 POST   = Load default graph, or named graph into specified model 
 *                 PUT    = Replace triples in default graph or specified named graph with those being loaded
 *                 DELETE = Drop the triples in default graph or specified named graph
 *
 * (text)          URLs   = /database/rdf/networks/:network_owner,network_name/models/:model_name/search 
 *                 GET    = Return text search result on triples in specified model
 * 
 */


@Provides
@Dispatches(
        { 
            // The switch statements in this class compare against these exact template strings,
            // after extractRdfPattern, and the same strings are passed to the RdfRestHandler
            // lookups, so changing a value here means changing those literals too.
            @PathTemplate(name = "networks", value = "/database/rdf/networks/"), 
            @PathTemplate(name = "network", value = "/database/rdf/networks/:network_owner,network_name"), 
            @PathTemplate(name = "models", value = "/database/rdf/networks/:network_owner,network_name/models/"), 
            @PathTemplate(name = "entailments", value = "/database/rdf/networks/:network_owner,network_name/entailments/"), 
            @PathTemplate(name = "vmodels", value = "/database/rdf/networks/:network_owner,network_name/virtual_models/"), 
            @PathTemplate(name = "model", value = "/database/rdf/networks/:network_owner,network_name/models/:model_name"),
            @PathTemplate(name = "entailment", value = "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name"),
            @PathTemplate(name = "vmodel", value = "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name"),
            @PathTemplate(name = "sparqlToSql", value = "/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql2sql/1.1"), 
            @PathTemplate(name = "sparql", value = "/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql/1.1"),
            @PathTemplate(name = "graph", value = "/database/rdf/networks/:network_owner,network_name/models/:model_name/graph_store/1.1"),
            @PathTemplate(name = "text", value = "/database/rdf/networks/:network_owner,network_name/models/:model_name/search"),
        }
)
@BelongsTo("ords-db-api")
@IntroducedSince("23.4.0")
public class RdfDispatch extends HttpServletBase {
    
    // Page size used when the limit parameter is missing, not a number, zero or negative.
    private static final int DEFAULT_PAGE_SIZE = 25;
    // One injected connection shared by all handlers of this instance; statements and result sets
    // are opened on it per request and closed in finally blocks, while the connection itself is
    // not closed in this class.
    private final Connection conn;
    // Resolves which @PathTemplate entry the current request matched, giving both the pattern
    // string and the template parameter values.
    private final PathTemplates pathTemplates;    
    // Supplies the authorization constraint returned by getConstraint for each request.
    private final PrivilegeConstraints privileges;
    // Factory for the JSON writers of response bodies and the JSON reader used for request bodies
    // in getJsonArgs.
    private final JSONStreams json;
    
    // Wraps the injected framework log so that this class and every RdfRestHandler call log
    // through the same RDFLogger.
    private final RDFLogger rdfLogger;
  
    // Both privilege names are built from this class's package name, so moving the class to
    // another package changes the privileges that getConstraint demands.
    private static final String RDF_DEVELOPER_PRIVILEGE_NAME =
        RdfDispatch.class.getPackage().getName() + ".RdfDeveloper";
    private static final String RDF_READER_PRIVILEGE_NAME =
        RdfDispatch.class.getPackage().getName() + ".RdfReader";
    
    // Built by dependency injection; the log adapter is created once here and reused for every
    // request handled by this instance.
    @Inject
    public RdfDispatch(Connection conn, PathTemplates pathTemplates, PrivilegeConstraints privileges, JSONStreams json, Log log) {
        this.conn = conn;
        this.pathTemplates = pathTemplates;
        this.privileges = privileges;
        this.json = json;
        this.rdfLogger = new RdfOrdsLogger(log);
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // Only the exact method string GET gets the reader privilege; POST, PUT, DELETE and any
        // other method string need the developer privilege.
        if (request.getMethod().equals("GET")) {
            return privileges.constraint(RDF_READER_PRIVILEGE_NAME);
        } else {
            return privileges.constraint(RDF_DEVELOPER_PRIVILEGE_NAME);
        }
    }

    // Code 1 lists a collection, 2 returns one resource, 4 runs SPARQL, 5 translates SPARQL to
    // SQL, 6 serves the graph store and 7 runs a text search; any other code from getOpTypeForGET
    // is answered with 405.
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {  
        
        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        // Drops whatever precedes /database/rdf/ in the matched pattern so that the string
        // comparisons below and in the handlers see the same form as the @PathTemplate values.
        String pattern = extractRdfPattern(match.pattern());
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Processing GET request: " + pattern);  
      
        NetworkIdentifier netId = null;
        try {
            // The SQLException can only come from the name handling in the NetworkIdentifier
            // constructor, so a bad owner or network name ends the request with 500 before any
            // handler runs.
            netId = getNetworkIdentifier(request, match, rdfLogger);
        } catch (SQLException e) {
            sendError(response, 500, String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()), e, rdfLogger);
            return;
        } 
        
        boolean success = false;
        // Every GET branch succeeds with 200; a failing handler has already set its own status
        // through sendError.
        int sucStatus = 200;
        int opType = RdfRestHandler.getOpTypeForGET(pattern);
        switch(opType) {
            case 1:
                success = doGetCollection(request, response, match, netId, true);
                break;
            case 2:
                success = doGetSingle(request, response, match, netId, true);
                break;
            case 4:
                success = doSparqlProtocol(request, response, match, netId);
                break;
            case 5:
                success = doSparqlToSql(request, response, match, netId);
                break;
            case 6:
                success = doGraphProtocol(request, response, match, netId);
                break;
            case 7:
                success = doTextSearch(request, response, match, netId);
                break;
            default:

                sendError(response, 405, String.format("Unrecognized HTTP GET request: %s", pattern), rdfLogger);
                success = false;
        }
     
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Finished processing GET request: " + pattern);
        // The status is set only on success so that the error status written by sendError is not
        // replaced.
        if (success) {
            response.setStatus(sucStatus);
        }
    }


    // Code 3 runs doSemAPI and answers 201 on success; codes 4, 5 and 6 go to the SPARQL,
    // SPARQL-to-SQL and graph store handlers with 200; any other code from getOpTypeForPOST gets
    // 405.
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        String pattern = extractRdfPattern(match.pattern());
        
        NetworkIdentifier netId = null;
        try {
            // Same owner and name normalisation as in doGet; a failure here stops the request with
            // 500 before the operation code is looked up.
            netId = getNetworkIdentifier(request, match, rdfLogger);
        } catch (SQLException e) {
            sendError(response, 500, String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()), e, rdfLogger);
            return;
        } 

        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Processing POST request: " + pattern);  
        
        boolean success = false;
        int sucStatus = 200;
        int opType = RdfRestHandler.getOpTypeForPOST(pattern);
        switch(opType) {
            case 3:
                success = doSemAPI(request, response, match, netId);
                sucStatus = 201;
                break;
            case 4:
                success = doSparqlProtocol(request, response, match, netId);
                break;
            case 5:
                success = doSparqlToSql(request, response, match, netId);
                break;
            case 6:
                success = doGraphProtocol(request, response, match, netId);
                break;
            default:
                sendError(response, 405, String.format("Unrecognized HTTP POST request: %s", pattern), rdfLogger);
                success = false;
        }        
        
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Finished processing POST request: " + pattern);
        if (success) {
            response.setStatus(sucStatus);
        }
        
        
          
    }


    // Code 3 creates a network, model, virtual model or entailment through doSemAPI and answers
    // 201; code 6 replaces graph content through the graph store handler with 200; other codes get
    // 405.
    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
     
        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        String pattern = extractRdfPattern(match.pattern());
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Processing PUT request: " + pattern);  
        
        NetworkIdentifier netId = null;
        try {
            netId = getNetworkIdentifier(request, match, rdfLogger);
        } catch (SQLException e) {
            sendError(response, 500, String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()), e, rdfLogger);
            return;
            
        }   

        boolean success = false;
        int sucStatus = 200;
        int opType = RdfRestHandler.getOpTypeForPUT(pattern);
        switch(opType) {
            case 3:
                success = doSemAPI(request, response, match, netId);
                sucStatus = 201;
                break;
            case 6:
                success = doGraphProtocol(request, response, match, netId);
                break;
            default:
                sendError(response, 405, String.format("Unrecognized HTTP PUT request: %s", pattern), rdfLogger);
                success = false;
        }
        
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Finished processing PUT request: " + pattern);  
        if (success) {
            response.setStatus(sucStatus);
        }
        
        
    }


    // Both the resource drop (code 3) and the graph drop (code 6) succeed with 204 and no body of
    // their own; other codes get 405.
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        String pattern = extractRdfPattern(match.pattern());
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Processing DELETE request: " + pattern);  
        
        NetworkIdentifier netId = null;
        try {
            netId = getNetworkIdentifier(request, match, rdfLogger);
        } catch (SQLException e) {
            sendError(response, 500, String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()), e, rdfLogger);
            return;
        } 

        boolean success = false;
        int sucStatus = 204;
        int opType = RdfRestHandler.getOpTypeForDELETE(pattern);
        switch(opType) {
            case 3:
                success = doSemAPI(request, response, match, netId);
                break;
            case 6:
                success = doGraphProtocol(request, response, match, netId);
                break;
            default:
                sendError(response, 405, String.format("Unrecognized HTTP DELETE request: %s", pattern), rdfLogger);
                success = false;
        }
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Finished processing DELETE request: " + pattern);
        if (success) {
            response.setStatus(sucStatus);
        }
    }

 
    /*******************************************************************/
    /* Handlers 
    /*******************************************************************/               

    private boolean doGetCollection(HttpServletRequest request, HttpServletResponse response, 
            PathTemplateMatch match, NetworkIdentifier netId, boolean includeUrlQueryPart) throws ServletException, IOException {
        // Lists one page of resources: the pattern's query from RdfRestHandler gets its
        // $pfxForRdfObjName$ placeholder filled in, is bound with offset and offset+limit, and its
        // rows are written as a JSON collection with item self links and paging links.
        String pattern = extractRdfPattern(match.pattern());
        
        // Content type and encoding are set before getWriter is called, which the servlet API
        // needs for the UTF-8 encoding to apply to that writer.
        response.setContentType(MimeType.JSON.getValue());
        response.setCharacterEncoding("UTF-8");
        JSONWriter writer = json.jsonWriter(response.getWriter());
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        // Example: offset=50&limit=25 binds 50 as the first parameter and 75 as the second; how
        // these bounds select rows is up to the query text.
        int offset = getOffsetValue(request);
        int limit = getLimitValue(request);
   
        try {
            String query = RdfRestHandler.getGETQuery(pattern);
            // The prefix is the enquoted owner, a dot and, when a network name is set, the name
            // followed by #, as built in NetworkIdentifier.getPfxForRdfObjName.
            query = query.replaceAll("\\$pfxForRdfObjName\\$", netId.getPfxForRdfObjName());
            // Names of the columns whose values identify a row; writeJSONCollection reads them to
            // build each item's self link.
            String[] keyCols = RdfRestHandler.getGETElemKey(pattern);
      
            ps = conn.prepareStatement(query);
            ps.setInt(1,offset);
            ps.setInt(2, offset+limit);
            rs = ps.executeQuery();
            // includeUrlQueryPart comes from the caller (true from doGet), and the final false
            // writes column values exactly as returned by the database.
            writeJSONCollection(request, rs, writer, offset, limit, keyCols, includeUrlQueryPart, 
                    RdfRestHandler.getNavParameters(pattern), RdfRestHandler.getElemUrlProvider(pattern), false);
        } catch (SQLException e) {
            // Returning false tells doGet not to set 200, leaving the 500 written by sendError.
            sendError(response, 500, "Unexpected SQL error when retrieving collection", e, rdfLogger);
            return false;

        } finally {
            // Close failures are only logged, so they cannot change the outcome already reported
            // for the request.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
       
        }        
        return true;
    }  
       
       
    private boolean doGetSingle(HttpServletRequest request, HttpServletResponse response, 
            PathTemplateMatch match, NetworkIdentifier netId, boolean includeUrlQueryPart) throws ServletException, IOException {
        // Fetches one resource: the pattern's query, with the prefix placeholder filled in, is
        // bound with at most one argument from getArgs. It is executed once to test for a row and,
        // when one exists, executed again and written by writeJSONSingular; no row gives a 404
        // whose text depends on the pattern.
        String pattern = extractRdfPattern(match.pattern());
        
        response.setContentType(MimeType.JSON.getValue());
        response.setCharacterEncoding("UTF-8");
        JSONWriter writer = json.jsonWriter(response.getWriter());

        ResultSet rs = null;
        ResultSet rsEmptyCheck = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        
        boolean nonEmpty = false;
        
        try {
            String query = RdfRestHandler.getGETQuery(pattern);
            query = query.replaceAll("\\$pfxForRdfObjName\\$", netId.getPfxForRdfObjName());
            // The GET parameter lists are always used here, even when doSemAPI calls this method
            // after a PUT to return the created resource.
            String[] args = getArgs(request, match, "GET");
            // With no arguments the query runs unbound, with one the value binds the first
            // placeholder; two or more are rejected with 400 before anything is executed.
            if (args.length == 0) {
                ps = conn.prepareStatement(query);
            } else if (args.length == 1) {
                ps = conn.prepareStatement(query);
                ps.setString(1, args[0]);
            } else {
                sendError(response, 400, String.format("Unexpected number of parameters for HTTP %s: %s", "GET", pattern), rdfLogger);
                return false;
            }
            // The first execution only checks for a row; a second execution is used for writing
            // because the check has already moved this result set past its first row.
            rsEmptyCheck = ps.executeQuery();
            if ( rsEmptyCheck.next() ) {
                nonEmpty = true;
                rsEmptyCheck.close();
            }
            if (nonEmpty) {
                rs = ps.executeQuery();
                writeJSONSingular(pattern, netId, request, rs, writer, includeUrlQueryPart);
            }
        } catch (SQLException e) {
            sendError(response, 500, "Unexpected SQL error when retrieving single result", e, rdfLogger);
            return false;
        } finally {
            if (rsEmptyCheck != null) {
                try {
                    rsEmptyCheck.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
        }   
        // Reached without an exception only when the query returned no row; the message is chosen
        // from the pattern, and the network and any other pattern keep the generic text.
        if (!nonEmpty) {
            String nonExistError = "Requested resource does not exist";
            switch (pattern) {
                case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
                    nonExistError = "Specified model does not exist";
                    break;
                case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
                    nonExistError = "Specified entailment does not exist";
                    break;
                case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
                    nonExistError = "Specified virtual model does not exist";
                    break;
            }
            sendError(response, 404, nonExistError, rdfLogger);
            return false;
        } else {
            return true;
        }
    }
    
    
    private boolean doSparqlProtocol(HttpServletRequest request, HttpServletResponse response, 
            PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
  
        // Runs a SPARQL query or update for the model named in the path: GET must carry a query
        // and no update, POST needs at least one of the two, then a response type is chosen and
        // RdfRestHandler.doSparqlProtocol writes the result straight to the response writer.
        String pattern = extractRdfPattern(match.pattern());
        SparqlParams params = extractSparqlParams(request, rdfLogger);
        String accept = request.getHeader("Accept");
        // The model is the value of whichever template parameter RdfRestHandler names for this
        // method and pattern.
        String model = getTemplateParameter(request, match, rdfLogger);
        
        try {
            if (request.getMethod().equals("GET")) {
                 if (params.getUpdate() != null) {
                     sendError(response, 400, 
                             String.format("SPARQL Update not allowed through HTTP GET %s", pattern), rdfLogger);
                     return false;
                 } else if (params.getQuery() == null) {
                     sendError(response, 400, 
                             String.format("No query found in SPARQL request %s", pattern), rdfLogger);
                     return false;
                  } 
            } else {
                // HTTP POST
                if (params.getQuery() == null && params.getUpdate() == null) {
                    sendError(response, 400, 
                            String.format("No query or update found in SPARQL request %s", pattern), rdfLogger);
                    return false;
                }
            }
            if (params.getQuery() != null) {
                // A missing, wildcard or unsupported Accept value is replaced by a default: the
                // RDF type when isConstructQuery is true, otherwise the SPARQL results type.
                // Example: Accept text/html with a query for which isConstructQuery is false
                // becomes the default SPARQL results type.
                if (accept == null 
                        || accept.equals(MimeType.ANY.getValue()) 
                        || !isSupportedSPARQLResultMimeType(accept)) {
                    if (RdfRestHandler.isConstructQuery(params.getQuery(), rdfLogger)) {
                        accept = RdfRestHandler.DEFAULT_RDF_MIME;
                    } else {
                        accept = RdfRestHandler.DEFAULT_SPARQL_MIME;                  
                    } 
                } 
            }
            // An update always answers with the wildcard type, and this also overrides the choice
            // made above when a query and an update are both given.
            if (params.getUpdate() != null) {
                accept = MimeType.ANY.getValue();
            }
            
            // Type and encoding are fixed before the handler writes anything; an
            // UnsupportedMediaTypeException raised anywhere in this try block is answered with 415
            // and a sanitized message.
            response.setContentType(SecurityUtils.validateRdfMimeType(accept));
            response.setCharacterEncoding("UTF-8");     
            RdfRestHandler.doSparqlProtocol(conn, model, params.getQuery(), params.getUpdate(), accept,  
                    params.getDefaultUris(), params.getNgUris(), 
                    params.getUsingUris(), params.getUsingNamedUris(), 
                    params.getMatchModel(), 
                    params.getMatchOptions(), params.getOptions(),
                    netId.getNetworkOwner(), netId.getNetworkName(), 
                    response.getWriter(), rdfLogger);
            return true;
        } catch (ParseException | TokenMgrError e) {
            sendError(response, 400, "Invalid SPARQL syntax", e, rdfLogger);
            return false;
        } catch (InvalidResourceException e) {
            sendError(response, 400, "Invalid RDF resource syntax", e, rdfLogger);
            return false;
        } catch (RDFException e) {
            // Only these two exact messages are client errors; any other RDFException, including
            // other wording of the same problem, becomes 500 unless genMeaningfulError finds a
            // known fragment in the message.
            if (e.getMessage().equals("Updates cannot be applied to virtual models")) {
                sendError(response, 400, "Updates cannot be applied to virtual models", e, rdfLogger);
            } else if (e.getMessage().equals("Updates cannot be applied to RDF Views")) {
                sendError(response, 400, "Updates cannot be applied to RDF Views", e, rdfLogger);
            } else {
                sendError(response, 500, "Unexpected RDF error when processing SPARQL", e, rdfLogger);
            }
            return false;
        } catch (SQLException e) {
            // The message passed here is only the fallback; sendError may replace both text and
            // status when the database message carries a known code.
            sendError(response, 500, "Unexpected SQL error when processing SPARQL", e, rdfLogger);
            return false;
        } catch (UnsupportedMediaTypeException e) {
            sendError(response, 415, SecurityUtils.sanitizeUnsupportedMediaTypeMessage(e.getMessage()), e, rdfLogger);
            return false;
        }
    }
 
  
    private boolean doGraphProtocol(HttpServletRequest request, HttpServletResponse response, 
            PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
        
        // Performs graph store operations on one model: the optional graph parameter selects a
        // named graph, and its absence means the default graph. The HTTP method picks reading,
        // loading, replacing or dropping through RdfRestHandler.
        String model = getTemplateParameter(request, match, rdfLogger);
        String graph = request.getParameter("graph");
        
        // Relative graph URIs are rejected before any database work; a request without a graph
        // parameter passes this check.
        if (graph != null && !RdfRestHandler.isAbsoluteUri(graph)) {
            sendError(response, 400, "Graph URI is not absolute", rdfLogger);
            return false;
        }
        
        String httpMethod = request.getMethod();    
        String contentType = request.getHeader("Content-Type");

        try {
            if (httpMethod.equals("GET")) {
                // GET ignores the Accept header and answers in the default RDF type.
                String accept = RdfRestHandler.DEFAULT_RDF_MIME;
                response.setContentType(SecurityUtils.validateRdfMimeType(accept)); 
                response.setCharacterEncoding("UTF-8");     
                boolean nonEmptyResult = RdfRestHandler.getRestGraph(conn, model, graph,  
                        accept, netId.getNetworkOwner(), netId.getNetworkName(), 
                        response.getWriter(), rdfLogger);
                // getRestGraph reports whether it wrote any triples; false becomes a 404 whose
                // text depends on whether a named graph was requested.
                if (!nonEmptyResult) {
                    sendError(response, 404, graph != null ? "Specified graph does not exist" : "Default graph is empty", rdfLogger);
                    return false;
                } else {
                    return true;
                }
            } else if (httpMethod.equals("POST")) {
                // POST hands over the request Content-Type and the raw input stream, so the body
                // is parsed in the format the client declared.
                RdfRestHandler.loadGraph(conn, model, graph, contentType, 
                        request.getInputStream(), netId.getNetworkOwner(), 
                        netId.getNetworkName(), rdfLogger);
                return true;
            } else if (httpMethod.equals("PUT")) {
                // PUT takes the same inputs as POST but goes through replaceGraph, so the graph's
                // triples are replaced rather than added to.
                RdfRestHandler.replaceGraph(conn, model, graph, contentType, 
                        request.getInputStream(), netId.getNetworkOwner(), 
                        netId.getNetworkName(), rdfLogger);
                return true;
            } else if (httpMethod.equals("DELETE")) {
                // dropGraph reports whether the target was found; false becomes a 404 with the
                // same two messages as for GET.
                boolean foundGraph = RdfRestHandler.dropGraph(conn, model, graph, 
                        netId.getNetworkOwner(), netId.getNetworkName(), rdfLogger);
                if (foundGraph) {
                    return true;
                } else {
                    sendError(response, 404, graph != null ? "Specified graph does not exist" : "Default graph is empty", rdfLogger);
                    return false;
                }
            } else {
                // No dispatcher in this class routes any other method here; such a call would do
                // nothing and count as success.
                return true;
            }
        } catch (ParseException | TokenMgrError | oracle.spatial.rdf.server.parser.ttl.ParseException | oracle.spatial.rdf.server.parser.ttl.TokenMgrError e) {
            // Both the SPARQL and the Turtle parser exceptions are caught; a message carrying an
            // ORA- code is treated as a database failure (500), and any other message as bad RDF
            // syntax (400).
            if (e.getMessage().contains("ORA-")){
                sendError(response, 500, "Unexpected SQL error when processing Graph Store Protocol request", e, rdfLogger);
            } else {
                sendError(response, 400, "Invalid RDF syntax", e, rdfLogger);
            }
            return false;
        } catch (InvalidResourceException e) {
        	sendError(response, 400, "Invalid RDF resource syntax", e, rdfLogger);
        	return false;
        } catch (RDFException e) {
            if (e.getMessage().equals("Updates cannot be applied to virtual models")) {
                sendError(response, 400, "Updates cannot be applied to virtual models", e, rdfLogger);
            } else if (e.getMessage().equals("Updates cannot be applied to RDF Views")) {
                sendError(response, 400, "Updates cannot be applied to RDF Views", e, rdfLogger);
            } else {
                sendError(response, 500, "Unexpected RDF error when processing SPARQL", e, rdfLogger);
            }
            return false;
        } catch (SQLException e) {
            // As with the other handlers, genMeaningfulError may turn this into a 400 or 404 when
            // the message carries a known fragment.
            sendError(response, 500, "Unexpected SQL error when processing Graph Store Protocol request", e, rdfLogger);
            return false;
        } catch (UnsupportedMediaTypeException e) {
            sendError(response, 415, 
                    SecurityUtils.sanitizeUnsupportedMediaTypeMessage(e.getMessage()), e, rdfLogger);
            return false;
        }
    }

           
    private boolean doSparqlToSql(HttpServletRequest request, HttpServletResponse response, PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
        // Translates the query through RdfRestHandler.sparqlToSql, passing only the query, default
        // and named graph URIs and options, and writes the returned string as plain text followed
        // by a line separator.
        SparqlParams params = extractSparqlParams(request, rdfLogger);
        String model = getTemplateParameter(request, match, rdfLogger);
        
        String res = "";
        
        try {
        	res = RdfRestHandler.sparqlToSql(conn, model, params.getQuery(),  params.getDefaultUris(), params.getNgUris(), 
        			params.getOptions(), netId.getNetworkOwner(), netId.getNetworkName(), rdfLogger);
        } catch (ParseException | TokenMgrError e) {
            sendError(response, 400, "Invalid SPARQL syntax", e, rdfLogger);
            return false;
        } catch (RDFException e) {
        	// Unlike the SPARQL handler, every RDFException here is answered with 400 unless
        	// genMeaningfulError matches a known fragment.
        	sendError(response, 400, "Unexpected RDF error when processing SPARQL2SQL request", e, rdfLogger);
            return false;
        } catch (SQLException e) {
            sendError(response, 500, "Unexpected SQL error when processing SPARQL2SQL request", e, rdfLogger);
            return false;
        }
        // Type and body are written only after the translation succeeded, so an error response
        // keeps the plain text set by sendError.
        response.setContentType(MimeType.TEXT.getValue());
        response.setCharacterEncoding("UTF-8");     
        response.getWriter().println(res);
        
        return true;
    }
  
    
    private boolean doSemAPI(HttpServletRequest request, HttpServletResponse response, PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
        // Creates or drops a network, model, virtual model or entailment: the arguments from
        // getArgs get the network owner and name appended as the last two entries, and the array
        // goes to the RdfRestHandler call that matches the pattern.
        String httpMethod = request.getMethod();
        String pattern = extractRdfPattern(match.pattern());
        String args[] = getArgs(request, match, httpMethod);
        // Example: arguments a and b become the array a, b, owner, name; with no arguments the
        // array holds only owner and name.
        String[] argsWNetInfo = new String[args.length + 2];
        System.arraycopy(args, 0, argsWNetInfo, 0, args.length);
        argsWNetInfo[args.length] = netId.getNetworkOwner();
        argsWNetInfo[args.length + 1] = netId.getNetworkName();
        
        try {
            // PUT runs the create call for the pattern, then doGetSingle writes the new resource
            // as the response body; includeUrlQueryPart is false there, so its self link carries
            // no query string.
            if (httpMethod.equals("PUT")) {
                switch(pattern) {
                case "/database/rdf/networks/:network_owner,network_name":
                    RdfRestHandler.createNetwork(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
                    RdfRestHandler.createModel(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
                    RdfRestHandler.createVirtualModel(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
                    RdfRestHandler.createEntailment(conn, argsWNetInfo, rdfLogger);
                    break;
                default:
                    sendError(response, 400, String.format("Unrecognized HTTP POST request: %s", pattern), rdfLogger);
                    return false; 
                } 

                // the SEM_APIS could fail because of insufficient privileges, lack of tablespace quota, non-existent tablespace, etc.
                // in which case we don't want to return a representation.  Otherwise, return a representation of the resource created
                doGetSingle(request, response, match, netId, false);   
                return true;
            } else if (httpMethod.equals("DELETE")) {
                // DELETE runs the drop call for the pattern and writes no body; the dispatcher
                // then sets 204.
                switch(pattern) {
                case "/database/rdf/networks/:network_owner,network_name":
                    RdfRestHandler.dropRDFNetwork(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
                    RdfRestHandler.dropModel(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
                    RdfRestHandler.dropVirtualModel(conn, argsWNetInfo, rdfLogger);
                    break;
                case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
                    RdfRestHandler.dropEntailment(conn, argsWNetInfo, rdfLogger);
                    break;
                 default:
                     sendError(response, 400, String.format("Unrecognized HTTP DELETE request: %s", pattern), rdfLogger);
                     return false; 
                } 
            } 

            return true; // DELETE was successful, or method other than PUT/DELETE
        } catch (SQLException e) {
            // Failures of the create and drop calls arrive as SQLException; sendError maps known
            // message fragments, such as an existing network or model, to 400 or 404 and otherwise
            // keeps 500.
            sendError(response, 500, "Unexpected SQL error when processing SEM_APIS request", e, rdfLogger);
            return false;
        }
    }
    
    private boolean doTextSearch(HttpServletRequest request, HttpServletResponse response, 
            PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
        // Runs a text search over the model's triples: RdfRestHandler builds a QueryExecution from
        // the path and request arguments, offset and limit, and its rows are written as a JSON
        // collection with RDF term quoting removed from every value.
        String httpMethod = request.getMethod();
        String pattern = extractRdfPattern(match.pattern());
        String args[] = getArgs(request, match, httpMethod);
        
        response.setContentType(MimeType.JSON.getValue());
        response.setCharacterEncoding("UTF-8");
        JSONWriter writer = json.jsonWriter(response.getWriter());
        
        int offset = getOffsetValue(request);
        int limit = getLimitValue(request);
        
        QueryExecution tqExec = null;
        ResultSet rs = null;
        
        try {
            tqExec = RdfRestHandler.doTextSearch(conn, args, offset, limit, 
            		netId.getNetworkOwner(), netId.getNetworkName(), rdfLogger);
            // The timing covers only execute(), not building the query or writing the rows.
            long start = System.currentTimeMillis();
            rs = tqExec.execute();
            long end = System.currentTimeMillis();
            rdfLogger.trace("Time to execute text query [" + (end - start) + "] ms");
            String[] keyCols = RdfRestHandler.getGETElemKey(pattern);
            writeJSONCollection(request, rs, writer, 
                            offset, limit, keyCols, 
                            true, RdfRestHandler.getNavParameters(pattern), RdfRestHandler.getElemUrlProvider(pattern), true);  
             
        } catch (SQLException e) {
            sendError(response, 500, "Unexpected SQL error when processing text search request", e, rdfLogger);
            return false;
        } catch (RDFException e) {
            sendError(response, 500, "Unexpected RDF error when processing text search request", e, rdfLogger);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    rdfLogger.warn(e.getMessage());
                }
            }
            // close on QueryExecution is caught as any Exception, and it runs after the result set
            // it produced has been closed.
            if (tqExec != null) {
                try {
                    tqExec.close();
                } catch (Exception e) {
                    rdfLogger.warn(e.getMessage());
                }
            }                
        }        
        return true;
    }



   
    /*******************************************************************/    
    /* Methods involved with extracting parameters from a request 
    /*******************************************************************/                  
    
    private static SparqlParams extractSparqlParams(HttpServletRequest request, RDFLogger rdfLogger) throws IOException {
    	// The query or update comes from form parameters when there is no Content-Type or it is
    	// form-encoded, otherwise from the raw body for the two SPARQL media types; graph URI
    	// lists and the match_model, options and match_options values always come from request
    	// parameters.
    	rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Executing extractSPARQLParams");
        String query = null;
        String[] defaultUris = null;
        String[] ngUris = null;
        String update = null;
        String[] usingUris = null;
        String[] usingNamedUris = null;
        String matchModel = null;
        String options = null;
        String matchOptions = null;
        
        String reqContentType = request.getContentType();
        // Media type parameters are cut off, so application/sparql-query; charset=UTF-8 becomes
        // application/sparql-query; the comparisons below are case-sensitive.
        if (reqContentType != null && reqContentType.indexOf(';') >= 0) {
            reqContentType = reqContentType.substring(0, reqContentType.indexOf(';')).trim();
        }
        if (reqContentType == null 
                || reqContentType.equals("application/x-www-form-urlencoded")) {
            rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Extracting url-encoded parameters");
            query = request.getParameter("query");
            update = request.getParameter("update");
        } else if (reqContentType.equals("application/sparql-query")) {
            rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Extracting query from request body");
            query = getBody(request);
        } else if (reqContentType.equals("application/sparql-update")) {
            rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Extracting update from request body");
            update = getBody(request);
        }
        
        // getParameterValues keeps every repeated value, so several default-graph-uri parameters
        // all reach the handler, while an absent parameter gives null.
        defaultUris = request.getParameterValues("default-graph-uri");
        ngUris = request.getParameterValues("named-graph-uri");
        usingUris = request.getParameterValues("using-graph-uri");
        usingNamedUris = request.getParameterValues("using-named-graph-uri");
        matchModel = request.getParameter("match_model");
        options = request.getParameter("options");
        matchOptions = request.getParameter("match_options");
             
        // DEBUG
        StringBuffer logBuff = new StringBuffer("");
        // The whole buffer, including the full query and update text, is built for every request;
        // only the final call goes through the logger.
        logBuff.append("Extracted SPARQL parameters:\n");
        logBuff.append("         query=[" + query + "]\n");
        logBuff.append("   defaultUris=[" + Arrays.toString(defaultUris) + "]\n");
        logBuff.append("        ngUris=[" + Arrays.toString(ngUris) + "]\n");
        logBuff.append("        update=[" + update + "]\n");
        logBuff.append("     usingUris=[" + Arrays.toString(usingUris) + "]\n");
        logBuff.append("usingNamedUris=[" + Arrays.toString(usingNamedUris) + "]\n");
        logBuff.append("    matchModel=[" + matchModel + "]\n");
        logBuff.append("       options=[" + options + "]\n");
        logBuff.append("  matchOptions=[" + matchOptions + "]\n");
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch " + logBuff.toString());
        
        return new SparqlParams(query, defaultUris, ngUris, update, usingUris, usingNamedUris, matchModel, options,  matchOptions);
    }


    
    /*******************************************************************/    
    /* writeJSON support routines
    /*******************************************************************/                
 
    // JSON Writer
    private static void writeJSONArray(ResultSet rs, JSONWriter wr) throws SQLException {
        // Writes each remaining row as a JSON object keyed by lower-cased column names, with every
        // value read through getString; used for the network parameters array.
        wr.startArray();
        String[] colNames = extractColNamesFromRs(rs);
        while (rs.next()) {
            wr.startObject();
            for (int i = 0; i < colNames.length; i++) {
                wr.property(colNames[i], rs.getString(colNames[i]));
            }
            wr.endObject();
        }
        wr.endArray();
    }   

    
    // JSON Writer
    private static void writeJSONCollection(HttpServletRequest req, 
            ResultSet rs, JSONWriter wr, int offset, int limit, 
            String[] keyCols, 
            boolean includeUrlQueryPart, String[] includeQueryParams, 
            ElemUrlProvider elemUrlProvider, boolean trimRdfEnquoting) 
            throws SQLException, IOException {
        // Builds the collection body as an object with an items array and a links array; each item
        // holds its columns plus a self link from elemUrlProvider, and the outer links are
        // canonical (URL without query), self, and prev or next paging links where they apply.
        String baseUrl = req.getRequestURL().toString();
        String queryPart = req.getQueryString();
        String fullUrl = null;
        // The self link keeps the query string only when the caller asked for it; canonical never
        // does.
        if (queryPart != null && includeUrlQueryPart) {
            fullUrl = baseUrl + "?" + queryPart ;
        } else {
            fullUrl = baseUrl;
        }
        int resCount = 0;
        
        wr.startObject().propertyName("items").startArray();
        String[] colNames = extractColNamesFromRs(rs);
        
        while(rs.next()) {
            wr.startObject();
            for (int i = 0; i < colNames.length; i++) {
                String value = rs.getString(colNames[i]);
                if (trimRdfEnquoting) {
                    value = trimRdfTermEnquoting(value);
                }
                wr.property(colNames[i], value);
            }
            
            // With no key columns the URL provider receives an empty array.
            String[] keyColVals = new String[0];
            if (keyCols != null) {
                keyColVals = new String[keyCols.length];
                for (int i = 0; i < keyCols.length; i++) {
                    keyColVals[i] = rs.getString(keyCols[i]);
                }
            }
            
            String elemUrl = elemUrlProvider.elemUrl(baseUrl, keyColVals);
            
            wr.propertyName("links").startArray(); 
            wr.startObject().property("rel", "self").property("href",  elemUrl).endObject();
            wr.endArray();
            wr.endObject();
            resCount++;
        }
        wr.endArray();
        wr.propertyName("links").startArray(); 
        wr.startObject().property("rel", "canonical").property("href",  baseUrl).endObject();
        wr.startObject().property("rel", "self").property("href",  fullUrl).endObject();
        
        // Navigation links keep only the parameters listed in includeQueryParams, URL-encoded and
        // each followed by &, so offset and limit can be appended directly; with search=x the next
        // link becomes url?search=x&offset=25&limit=25.
        String navUrl = baseUrl + "?";
        if (includeQueryParams != null) {
            for (int i=0; i < includeQueryParams.length; i++ ) {
                String paramName = includeQueryParams[i];
                String paramVal = req.getParameter(paramName);
                if (paramVal != null && paramVal.length() > 0) {
                    navUrl += paramName + "=" 
                            + URLEncoder.encode(paramVal,StandardCharsets.UTF_8.toString()) + "&";
                }
            }
        } 
        
        // The prev link steps back one page but never below zero: offset 10 with limit 25 gives
        // prevOffset -15, so prevLimit becomes 10 and prevOffset 0, covering exactly the rows
        // before this page.
        if (offset > 0) {
            int prevOffset = offset - limit;
            int prevLimit = limit;
            if (prevOffset < 0) {
                prevLimit = prevLimit + prevOffset;
                prevOffset = 0;
            }
            wr.startObject().property("rel", "prev").property("href", 
                    navUrl + "offset=" + prevOffset + "&limit=" + prevLimit).endObject();
        }
        // A full page suggests more rows, so next is emitted; when the row count is an exact
        // multiple of the limit, the last next link leads to an empty page.
        if (resCount >= limit) { // may be more data to fetch
            int nextOffset = offset + limit;
            int nextLimit = limit;
            wr.startObject().property("rel", "next").property("href", 
                    navUrl + "offset=" + nextOffset + "&limit=" + nextLimit).endObject();
        }
        
        wr.endArray().endObject();
        // Closing the JSON writer ends this body; callers write nothing after it.
        wr.close();      
    }
    
    
    private static void writeJSONSingular(String pattern, NetworkIdentifier netId, HttpServletRequest req, 
            ResultSet rs, JSONWriter wr, boolean includeUrlQueryPart) throws SQLException, IOException {
        // Writes one resource object: the network pattern gets owner, network name and a
        // parameters array of all rows, every other pattern gets the first row's columns as
        // top-level properties, and both end with canonical and self links.
        String baseUrl = req.getRequestURL().toString();
        String queryPart = req.getQueryString();
        String fullUrl = null;
        if (queryPart != null && includeUrlQueryPart) {
            fullUrl = baseUrl + "?" + queryPart ;
        } else {
            fullUrl = baseUrl;
        }
        
        wr.startObject();
        // This comparison uses the network pattern exactly, without a trailing slash, which is how
        // the network @PathTemplate is declared.
        if (pattern.equals("/database/rdf/networks/:network_owner,network_name")) {
            writeNetworkJSON(netId, rs, wr);
        } else {
            writeSingleResourceJSON(rs, wr);
        }
        wr.propertyName("links").startArray(); 
        
        wr.startObject().property("rel", "canonical").property("href",  baseUrl).endObject();
        wr.startObject().property("rel", "self").property("href",  fullUrl).endObject();
        
        wr.endArray();
        wr.endObject();
        wr.close();

    }
    
  
    
    // Owner and name come from the normalised URL values, not from the result set; every row of
    // the result becomes one entry of the parameters array.
    private static void writeNetworkJSON(NetworkIdentifier netId, ResultSet rs, JSONWriter wr) throws SQLException {
        wr.property("owner", netId.getNetworkOwner());
        wr.property("network_name", netId.getNetworkName());
        wr.propertyName("parameters");
        writeJSONArray(rs, wr);
    }

    
    
    // Only the first row is written; any later rows are ignored.
    private static void writeSingleResourceJSON(ResultSet rs,  JSONWriter wr) throws SQLException {    
        String[] colNames = extractColNamesFromRs(rs);
        if (rs.next()) {
            for (int i = 0; i < colNames.length; i++) {
                wr.property(colNames[i], rs.getString(colNames[i]));
            }
        }
    }    
    
    
    // Names come from getColumnName and are lower-cased with the default locale, so a column
    // MODEL_NAME becomes the JSON property model_name.
    private static String[] extractColNamesFromRs(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        String[] colNames = new String[rsmd.getColumnCount()];
        for (int i = 0; i < colNames.length; i++) {
            colNames[i] = rsmd.getColumnName(i+1).toLowerCase();
        }
        return colNames;
    }
    
    
    private static String trimRdfTermEnquoting(String rdfTerm) {

        // Strips RDF term delimiters: a value starting with < loses its first and last characters,
        // and a value starting with a double quote keeps only the text between the first and the
        // last double quote, so "chat"@fr becomes chat; other values are only trimmed.
        String valueName = rdfTerm.trim();
        if (valueName.startsWith("<")) {
            valueName = valueName.substring(1,valueName.length()-1);
        } else if (valueName.startsWith("\"")) {
            int closingDQuoteIdx = valueName.lastIndexOf("\"",valueName.length());
            valueName = valueName.substring(1,closingDQuoteIdx);
        }
        return valueName; 
    }
           
   
    /*******************************************************************/    
    /* [DISPATCHER] Methods involved with dispatching requests
    /* to handlers.  Dispatching done by this servlet is along
    /* two dimensions (URL pattern combined with HTTP method).
    /*******************************************************************/                  
    
    private static String getTemplateParameter(HttpServletRequest request, PathTemplateMatch match, RDFLogger rdfLogger) {
    	// Looks up which template parameter RdfRestHandler names for this method and pattern and
    	// returns its value from the match; a method outside these four leaves the name null
    	// before the lookup.
    	rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Getting template parameter");
        String tmpltParamName = null;
        String tmpltParam = null;
        
        String method = request.getMethod();
        String pattern = extractRdfPattern(match.pattern());
        
        switch(method) {
            case "GET":
                tmpltParamName = RdfRestHandler.getGETTemplateParam(pattern);
                break;
            case "POST":
                tmpltParamName = RdfRestHandler.getPOSTTemplateParam(pattern);
                break;
            case "PUT":
                tmpltParamName = RdfRestHandler.getPUTTemplateParam(pattern);
                break;
            case "DELETE":
                tmpltParamName = RdfRestHandler.getDELETETemplateParam(pattern);
        }
        tmpltParam = match.parameters().get(tmpltParamName);
        
        // DEBUG
        StringBuffer logBuff = new StringBuffer("");
        logBuff.append("        method=[" + method + "]\n");
        logBuff.append("       pattern=[" + pattern + "]\n");
        logBuff.append("tmpltParamName=[" + tmpltParamName + "]\n");
        logBuff.append("    tmpltParam=[" + tmpltParam + "]\n");
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Returning template parameter values:\n" + logBuff.toString());
        
        
        return tmpltParam;
    }
    

    private static NetworkIdentifier getNetworkIdentifier(HttpServletRequest request, PathTemplateMatch match, RDFLogger rdfLogger)
    		throws SQLException {
        // Both values come from the path; when the owner is null the NetworkIdentifier gets empty
        // owner, name and enquoted owner.
        MultiMap<String,String> templateParams = match.parameters();
        String networkOwner = templateParams.get("network_owner");
        String networkName = templateParams.get("network_name");
        return new NetworkIdentifier(networkOwner, networkName);
    }
   
   
    private String[] getArgs(HttpServletRequest request, PathTemplateMatch match, String method) throws IOException {
        // Builds the argument list for a create, drop or single-resource query: the template
        // parameter value, when present, comes first, followed by one entry per name
        // RdfRestHandler lists for the method and pattern, each from the request parameters or
        // else from the JSON body.
        String pattern = extractRdfPattern(match.pattern());  
        
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Executing getArgs method=[" + method + "] pattern=[" + pattern + "]");  
    
        String[] argNames = null;
        String templateParamName = null;
        switch(method) {
            case "GET":
                templateParamName = RdfRestHandler.getGETTemplateParam(pattern);
                argNames = RdfRestHandler.getGETParameters(pattern);
                break;
            case "POST":
                templateParamName = RdfRestHandler.getPOSTTemplateParam(pattern);
                argNames = RdfRestHandler.getPOSTParameters(pattern);
                break;
            case "PUT":
                templateParamName = RdfRestHandler.getPUTTemplateParam(pattern);
                argNames = RdfRestHandler.getPUTParameters(pattern);
                break;
            case "DELETE":
                templateParamName = RdfRestHandler.getDELETETemplateParam(pattern);
                argNames = RdfRestHandler.getDELETEParameters(pattern);
        }
        
        // A pattern with no parameter list is treated as having none, so the result may hold just
        // the template value or be empty.
        if (argNames == null) {
            argNames = new String[0];
        }
        // The JSON body is read even when every argument is found among the request parameters, so
        // the request reader has been used by the time this method returns.
        Map<String,String> jsonArgs = getJsonArgs(request);  
            
        String[] args = null;
        int argIdx = 0;
        String templateParam = match.parameters().get(templateParamName);
        // Example: template value M1 and names tablespace and options, with tablespace=TS in the
        // query string and options only in the body, give M1, TS and the body's options value; a
        // name found in neither stays null.
        if (templateParam != null) {
            args = new String[argNames.length + 1];
            args[0] = templateParam;
            argIdx++;
        } else {
            args = new String[argNames.length];
        }
        // request parameters take precedence over JSON body attributes
        for (int i = 0; i < argNames.length; i++) {
            String argValue = request.getParameter(argNames[i]);
            if (argValue == null) {
                argValue = jsonArgs.get(argNames[i]);
            }
            args[i+argIdx] = argValue; 
        }
        
        // DEBUG
        StringBuffer argsBuff = new StringBuffer("");
        for (int i=0; i< args.length; i++) {
          if (i > 0) argsBuff.append(", ");
          argsBuff.append(args[i]);
        }
        
        rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Returning args=[" + argsBuff.toString() + "]");
        
        return args;
    }
 

    private Map<String,String> getJsonArgs(HttpServletRequest request) throws IOException {
        // Flattens a JSON body into a name-to-text map: scalar values are stored under the most
        // recent property name, numbers and booleans as their text, and arrays as their element
        // texts joined with commas. Nesting is not tracked, so properties of inner objects land in
        // the same flat map and a later duplicate name overwrites an earlier one.
        Map <String,String> jsonArgMap = new HashMap <>();
        try {
            Reader r = request.getReader();
            // When the reader reports it is not ready, for example with no body, no parsing
            // happens and the map stays empty.
            if (r.ready()) {
                JSONReader reader = json.jsonReader(request.getReader());
                String currAttribute = null;
                boolean inArray = false;
                List<String> arrayValues = Collections.emptyList();

                while (reader.hasNext()) {
                    JSONToken token = reader.next();
                    switch (token.type()) {
                    case END_ARRAY:
                        rdfLogger.trace("END_ARRAY");
                        // Example: "rules":["A","B"] stores rules as A,B; a JSON null element is
                        // joined as the text null.
                        String arrayString = arrayValues.stream().collect(Collectors.joining(","));
                        jsonArgMap.put(currAttribute, arrayString);
                        inArray = false;
                        break;
                    case START_ARRAY:
                        rdfLogger.trace("START_ARRAY");
                        inArray = true;     
                        arrayValues = new ArrayList<>();
                        break;
                    case END_OBJECT:
                        rdfLogger.trace("END_OBJECT");
                        break;
                    case START_OBJECT:
                        rdfLogger.trace("START_OBJECT");
                        break;
                    case PROPERTY_NAME:
                        rdfLogger.trace("PROPERTY_NAME: " + token.propertyName());
                        currAttribute = token.propertyName();
                        break;
                    case STRING_VALUE:
                        rdfLogger.trace("STRING_VALUE: " + token.stringValue());
                        if (inArray) {
                            arrayValues.add(token.stringValue());
                        } else {                                  
                            jsonArgMap.put(currAttribute, token.stringValue());
                        }
                        break;
                    case NUMERIC_VALUE: 
                        // The trace shows only the integer part, but the stored text is the
                        // number's own toString, so 1.5 is stored as 1.5.
                        rdfLogger.trace("NUMERIC_VALUE: " + token.numberValue().intValue());
                        if (inArray) {
                            arrayValues.add(token.numberValue().toString());
                        } else {                                  
                            jsonArgMap.put(currAttribute, token.numberValue().toString());
                        }
                        break;
                    case BOOLEAN_VALUE: 
                        rdfLogger.trace("BOOLEAN_VALUE: " + token.booleanValue());
                        if (inArray) {
                            arrayValues.add(Boolean.toString(token.booleanValue()));
                        } else {                                  
                            jsonArgMap.put(currAttribute, Boolean.toString(token.booleanValue()));
                        }
                        break;
                    case NULL_VALUE:
                        rdfLogger.trace("NULL_VALUE");
                        if (inArray) {
                            arrayValues.add(null);
                        } else {                                  
                            // A JSON null stores the key with a null value, which getArgs then
                            // passes on as a null argument.
                            jsonArgMap.put(currAttribute, null);
                        }
                        break;
                    }
                }
                
            }
        } catch (JSONParserEOFException e) {
            // do nothing
        }
        // A body that ends early keeps whatever properties were read before the end, since the EOF
        // exception is swallowed.
        return jsonArgMap;
    }

    
  
    /*******************************************************************/    
    /* MISC other Methods link to doGet, doPost, etc.
    /*******************************************************************/                  
   
    private static String getBody(HttpServletRequest request) throws IOException {
        // Reads the body line by line and appends \n after each line, so any line ending becomes
        // \n and non-empty text always ends with a newline.
        StringBuilder body = new StringBuilder("");
        BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line).append("\n"); 
        }
        return body.toString();
    }

    
    // Writes the given message as plain text with the given status and logs it as a warning; no
    // exception details reach the client.
    private static void sendError(HttpServletResponse response, int errorCode, String sanitizedMessage, RDFLogger rdfLogger) throws IOException {
        response.setStatus(errorCode);
        response.setContentType(MimeType.TEXT.getValue());
        response.getWriter().print(sanitizedMessage);
        rdfLogger.warn("oracle.graph.rdf.ords.RdfDispatch " + sanitizedMessage);
    }
    
    // The client sees only the message and status chosen by genMeaningfulError, while the full
    // stack trace goes to the warning log alone.
    private static void sendError(HttpServletResponse response, int errorCode, String sanitizedMessage, Throwable e, RDFLogger rdfLogger) throws IOException {

        Writer writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer)); 
        String errorStack = writer.toString();

        HttpError meaningfulError = genMeaningfulError(sanitizedMessage, e, errorCode);
        
        response.setStatus(meaningfulError.getErrorCode());
        response.setContentType(MimeType.TEXT.getValue());
        response.getWriter().print(meaningfulError.getErrorMessage());

        rdfLogger.warn("oracle.graph.rdf.ords.RdfDispatch " + errorStack);
    }
   
    // Maps known error messages to client-facing messages and HTTP status codes
    private static HttpError genMeaningfulError(String genericError, Throwable e, int genericErrorCode) {
        
        // Fragments are tested in order and the first match wins, so a message containing both
        // ORA-55300 and ORA-00942 yields the model message with 404; an unmatched message keeps
        // the caller's generic text and code, and a match can turn a caller's 500 into 400 or 404.
        if (e.getMessage().contains("ORA-55321")) {
            return new HttpError("Specified RDF network already exists", 400);
        } else if (e.getMessage().contains("ORA-55322")) {
            return new HttpError("Cannot drop non-empty RDF network", 400);
        } else if (e.getMessage().contains("ORA-55317")) {
            return new HttpError("Specified model already exists", 400);
        } else if (e.getMessage().contains("ORA-55300") || e.getMessage().contains("Unable to retrieve model")) {
            return new HttpError("Specified model does not exist", 404);
        } else if (e.getMessage().contains("ORA-55301")) {
            return new HttpError("Specified rulebase does not exist", 404);
        } else if (e.getMessage().contains("ORA-55371")) {
            return new HttpError("An entailment with the specified name already exists for a different model-rulebase combination", 400);
        } else if (e.getMessage().contains("ORA-55372")) {
            return new HttpError("Specified entailment already exists with a VALID status", 400);
        } else if (e.getMessage().contains("An RDF Rules Index already exists")) {
            return new HttpError("An entailment already exists for the specified model-rulebase combination", 400);
        } else if ((e.getMessage().contains("RDF Rules Index") || e.getMessage().contains("entailment")) && e.getMessage().contains("does not exist")) {
            return new HttpError("Specified entailment does not exist", 404);
        } else if (e.getMessage().contains("ORA-55340")) {
            return new HttpError("No entailment exists for the specified model-rulebase combination", 400);
        } else if (e.getMessage().contains("ORA-55339")) {
            return new HttpError("A virtual model already exists for the specified model-rulebase combination", 400);
        } else if (e.getMessage().contains("55401:")) {
            return new HttpError("Specified virtual model does not exist", 404);
        } else if (e.getMessage().contains("ORA-55337")) {
            return new HttpError("A virtual model or entailment already exists with the specified name", 400);
        } else if (e.getMessage().contains("ORA-55302")) {
            return new HttpError("Insufficient privileges to create the specified RDF network", 400);
        } else if (e.getMessage().contains("Unknown tablespace name") || 
                   (e.getMessage().contains("Tablespace") && e.getMessage().contains("does not exist"))) {
            return new HttpError("Specified tablespace does not exist", 400);
        } else if (e.getMessage().contains("ORA-00942") || e.getMessage().contains("ORA-01403")) {
        	return new HttpError("Specified RDF network does not exist", 404);
        } else if (e.getMessage().contains("ORA-01489")) {
        	return new HttpError("Result of string concatenation is too long", 400);
        } else if (e.getMessage().contains("ORA-30600") && e.getMessage().contains("column is not indexed")) {
        	return new HttpError("Text index not created for RDF network", 400);
        } else if (e.getMessage().contains("ORA-30600") && e.getMessage().contains("text query parser syntax error")) {
        	return new HttpError("Text search string missing or invalid", 400);
        } else if (e.getMessage().contains("ORA-01918")) {
        	return new HttpError("Specified network owner does not exist", 400);
        } else {
            return new HttpError(genericError, genericErrorCode);
        }
    }

    /*******************************************************************/  
    /* Internal helpers and helper classes  
    /*******************************************************************/                  
    
    private static String extractRdfPattern(String pattern) {
        // Returns the pattern from its first /database/rdf/ onward, or an empty string, which
        // matches none of the pattern strings compared in this class.
        int rdfPatternStart = pattern.indexOf("/database/rdf/");
        if (rdfPatternStart >= 0) {
            return pattern.substring(rdfPatternStart);
        } else {
            return "";
        }  
    }
    
 
    private int getOffsetValue(HttpServletRequest request) {
       
        // A missing offset (parseInt on null throws NumberFormatException), a non-numeric one and
        // a negative one all end up as 0.
        int offset = 0;
        String offsetStr = request.getParameter("offset");
        try {
            offset = Integer.parseInt(offsetStr);
        } catch (NumberFormatException e) {
            rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Bad offset value=[" + offsetStr + "]");
        }
        if (offset < 0) {
            offset = 0;
        }
        return offset;
    }

    private int getLimitValue(HttpServletRequest request) {
        // A missing, non-numeric, zero or negative limit becomes DEFAULT_PAGE_SIZE, so limit=0
        // still returns a page of 25.
        int limit = 0; 
        String limitStr = request.getParameter("limit");
        try {
            limit = Integer.parseInt(limitStr);
        } catch (NumberFormatException e) {
            rdfLogger.trace("oracle.graph.rdf.ords.RdfDispatch Bad limit value=[" + limitStr + "]");
        }
         
        if (limit <= 0) {
            limit = DEFAULT_PAGE_SIZE;
        } 
        return limit;
    }


    // Normalises the network owner and name from the URL and derives the prefix that replaces
    // $pfxForRdfObjName$ in the collection and single-resource queries.
    private static class NetworkIdentifier {
        
        private final String networkOwner;
        private final String networkName;
        /**
         * The owner after QueryUtils.enquoteNameSQLName; it is used only to build the object-name
         * prefix.
         */
        private final String enqNetOwner;
        
        public NetworkIdentifier(String networkOwner, String networkName) throws SQLException {
            // An absent owner gives empty strings for all three fields, so the prefix becomes just
            // a dot.
            if(networkOwner == null) {
                this.networkOwner = "";
                this.networkName = "";
                this.enqNetOwner = "";
            } else {
                // A quoted owner keeps its case and loses its first and last characters, so
                // "scott" in quotes becomes scott, while an unquoted scott is upper-cased to
                // SCOTT.
                this.networkOwner = networkOwner.startsWith("\"") ? networkOwner.substring(1, networkOwner.length()-1) : networkOwner.toUpperCase();
                // A missing name, or MDSYS in any case, gives a null name; otherwise the
                // upper-cased name goes through QueryUtils.simpleSQLName, whose SQLException
                // reaches the dispatchers as a 500.
                this.networkName = networkName==null || networkName.toUpperCase(Locale.ENGLISH).equals("MDSYS") ? null : QueryUtils.simpleSQLName(networkName.toUpperCase(), 25);
                this.enqNetOwner = QueryUtils.enquoteNameSQLName(this.networkOwner);
            }
        }
        
        public String getNetworkOwner() {
            return this.networkOwner;
        }

        public String getNetworkName() {
            return this.networkName;
        }
        
        /**
         * With name NET1 the prefix is the enquoted owner followed by .NET1#, and with a null or
         * empty name it is the enquoted owner and a dot alone.
         */
        public String getPfxForRdfObjName() {
            return this.enqNetOwner + "."  
                    + (networkName==null || networkName.length() == 0 ? "" : networkName + "#"); 
        }
        
    }
    
    private boolean isSupportedSPARQLResultMimeType(String mimeType) {
        // Exact, case-sensitive comparison against three types, so an Accept value with a
        // parameter or a list of several types counts as unsupported and a default is used.
        if (mimeType.equals(MimeType.SPARQL_JSON.getValue()) ||
            mimeType.equals(MimeType.SPARQL_XML.getValue()) ||
            mimeType.equals(MimeType.NT.getValue())) {
            return true;
        } else {
            return false;
        }
    }
    
    // Holder for the values extractSparqlParams read; arrays are stored and returned as given, and
    // any field may be null.
    private static class SparqlParams {

    	private final String query;
		private final String[] defaultUris;
		private final String[] ngUris;
		private final String update;
		private final String[] usingUris;
		private final String[] usingNamedUris;
		private final String matchModel;
		private final String options;
		private final String matchOptions;
    	
		public SparqlParams(String query, String[] defaultUris, String[] ngUris, 
				String update, String[] usingUris, String[] usingNamedUris, 
				String matchModel, String options, String matchOptions) {
			this.query = query;
			this.defaultUris = defaultUris;
			this.ngUris = ngUris;
			this.update = update;
			this.usingUris = usingUris;
			this.usingNamedUris = usingNamedUris;
			this.matchModel = matchModel;
			this.options = options;
			this.matchOptions = matchOptions;
		}

		public String getQuery() {
			return this.query;
		}

		public String[] getDefaultUris() {
			return this.defaultUris;
		}
		
		public String[] getNgUris() {
			return this.ngUris;
		}
		
		public String getUpdate() {
			return this.update;
		}
		
		public String[] getUsingUris() {
			return this.usingUris;
		}
		
		public String[] getUsingNamedUris() {
			return this.usingNamedUris;
		}
		
		public String getMatchModel() {
			return this.matchModel;
		}

		public String getOptions() {
			return this.options;
		}
		
		public String getMatchOptions() {
			return this.matchOptions;
		}
    	
    }

    // Pairs the message shown to the client with the status that sendError sets.
    private static class HttpError {

        private final String errorMessage;
        private final int errorCode;
        
        HttpError(String errorMessage, int errorCode) {
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public int getErrorCode() {
            return errorCode;
        }
    }


}
