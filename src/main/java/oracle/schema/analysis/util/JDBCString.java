/*
 * Parses Oracle thin and MySQL JDBC strings, each with an optional ";table" suffix, into server,
 * port, SID or service, wallet path, user and password, and builds connection URLs back from those
 * fields. The string constructor strips the table suffix and then runs setUserAndPassFromJDBC
 * before setPortServiceOrSIDFromJDBC on what is left. The field constructor skips parsing and
 * keeps the default Oracle prefix. The SID and service setters keep at most one of the two set.
 * getFromJDBCString repeats the same parsing into locals and returns one named piece.
 */
package oracle.schema.analysis.util;

import oracle.schema.analysis.log.AnalysisLogger;

public class JDBCString {

	/**
	 * Holds the input from the prefix onward, table suffix included; getJDBCURL only reads it to
	 * pick the MySQL builder.
	 */
	private String url;
	private String server;
	private String user;
	private String pass;
	private String schema;			
	private String baseTable;			
	private String walletPath;			
	private String sid;			
	private String service;			
	private int port; 

    private static final String jdbcPreFix = "jdbc:";
    private static final String oracleJdbcPostFix = "oracle:thin:";
    private static final String mysqlJdbcPostFix = "mysql:";
    private static final String oracleJdbcPreFix = jdbcPreFix+oracleJdbcPostFix;
    private static final String mysqlJdbcPreFix = jdbcPreFix+mysqlJdbcPostFix;
	
	/**
	 * The field constructor keeps this Oracle default, while the string constructor resets it to
	 * "" and picks it by content.
	 */
	private String prefix = oracleJdbcPreFix;
	
	public JDBCString(String url) {
		prefix = "";
		server = "";
		baseTable = "";
		// Both checks run, so a string containing both prefixes ends up with the MySQL one.
		if (url.contains(oracleJdbcPreFix)) {
		   prefix = oracleJdbcPreFix;
		}
		if (url.contains(mysqlJdbcPreFix)) {
		   prefix = mysqlJdbcPreFix;
		}
		// With an empty prefix startsWith is true, so the string is kept; otherwise any text
		// before the prefix is dropped.
		if (!url.startsWith(prefix)) url = url.substring(url.indexOf(prefix));
		this.url = url;
		// The test is eoj > 0, so a ";" at index 0 is not treated as a table separator. For
		// "...:1521:orcl;OAV:DEMO_SALES_FACT" baseTable becomes "OAV:DEMO_SALES_FACT".
		int eoj = url.lastIndexOf(";");
		if (eoj > 0) {
		   baseTable = url.substring(eoj+1);
		   url = url.substring(0,eoj);
		}
		setUserAndPassFromJDBC(url);
		setPortServiceOrSIDFromJDBC(url);
	}

    public JDBCString(String server, String user, String pass, String baseTable, String walletPath, String sid, String service, int port) {
        this.server = server;
        this.user = user;
        this.pass = pass;
        this.baseTable = baseTable;
        this.walletPath = walletPath;
        // setService runs second and clears sid, so a non-empty service wins when both are passed.
        setSid(sid);
            setService(service);
        this.port = port;
    }

    public String getWalletPath() {
        return walletPath;
    }

    public void setWalletPath(String walletPath) {
        this.walletPath = walletPath;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        // Null or empty input is ignored, so an existing service is not cleared by a blank SID.
        if (sid == null || sid.isEmpty()) return;
        this.sid = sid;
        service = null;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        if (service == null || service.isEmpty()) return;
        this.service = service;
        sid = null;
    }

    public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

    public String getJDBCURL() {
        // Objects from the field constructor have a null url, so they always get the Oracle form.
        if (url != null && url.startsWith(mysqlJdbcPreFix)) return getMysqlJDBCURL();
        return getOracleJDBCURL();
    }

    public String getOracleJDBCURL() {
        String url = oracleJdbcPreFix;
        if (user != null) {
            url += user;
            if (pass != null) url+="/"+pass;
        }
        if (server != null && sid != null) url+="@"+server+":"+port+":"+sid;        
        else if (server != null && !server.isEmpty() && service != null) url += "@//"+server+":"+port+"/"+service;     
		if (walletPath != null) {
			url += "@"+service+"?TNS_ADMIN="+walletPath;
		}
        return url;
    }

    public String getMysqlJDBCURL() {
        String url = mysqlJdbcPreFix;
        // Produces "//server:port/service?", then "user=u" and "&" plus the raw password, which is
        // the layout setUserAndPassFromJDBC reads back.
        if (server != null) url += "//"+server+":"+port+"/"+service+"?";
        if (user != null) {
            url+="user="+user;
            if (pass != null) url+="&"+pass;
        }
        return url;
    }

    /**
     * Same host part as the full builders but without credentials; any prefix other than Oracle,
     * including "", takes the MySQL-style "//server:port/service" branch.
     */
    public String getJDBCURLNoUserPass() {
        String url = prefix;
        if (prefix.equals(oracleJdbcPreFix)) {
            if (server != null && !server.isEmpty() && sid != null) url += "@"+server+":"+port+":"+sid;
            else if (server != null && !server.isEmpty() && service != null) url += "@//"+server+":"+port+"/"+service;
			if (walletPath != null) {
				url += "@"+service+"?TNS_ADMIN="+walletPath;
			}
        }
        else {
            url += "//"+server+":"+port+"/"+service;
        }
		return url;
	}

    public boolean isOracle() {
        // An empty prefix makes both isOracle and isMysql false.
        return prefix.endsWith(oracleJdbcPostFix);
    }

    public boolean isMysql() {
        return prefix.endsWith(mysqlJdbcPostFix);
    }


    /**
     * Must run after the table suffix is removed, because the SID or service is read as everything
     * after the last ":" or "/".
     */
    private void setPortServiceOrSIDFromJDBC(String url) {
		int loc = 0;
		// Drops the user/pass part, leaving the string from "@" onward.
		if (url.contains("@")&&!url.startsWith("@")) {
			url = url.substring(url.indexOf("@"));
		}
		if (url.startsWith("@")) {
			if (url.startsWith("@//")) {
				// "@//db1:1521/svc" gives service "svc" and server "db1:1521"; the port is split
				// off below.
				loc = url.lastIndexOf("/");
				service = url.substring(loc+1);
				server = url.substring(3,loc);
			}
			else if (url.contains("?TNS_ADMIN=")) {
				// wallet form: @service?TNS_ADMIN=walletPath
				walletPath = url.substring(url.indexOf("=")+1);
				service = url.substring(url.indexOf("@")+1,url.indexOf("?"));
			}
			else {
				// "@db1.example:1521:orcl" gives sid "orcl" and server "db1.example:1521".
				loc = url.lastIndexOf(":");
				sid = url.substring(loc+1);
				server = url.substring(1,loc);
			}
		}
		else {
		   if (prefix.equals(mysqlJdbcPreFix)) {
			   if (url.contains("?user=")) {
					loc = url.lastIndexOf("/");
					service = url.substring(loc+1,url.lastIndexOf("?"));
					// The extra 2 skips the "//" after "jdbc:mysql:".
					server = url.substring(prefix.length()+2,loc);
			   }
		   }
		}
		// In the wallet form server stays "" from the constructor, so no port is read. A
		// non-numeric port makes Integer.valueOf throw NumberFormatException.
		int ind = server.indexOf(":");
		if (ind>0) {
			port = Integer.valueOf(server.substring(ind+1,server.length())).intValue();
			server = server.substring(0,ind);
		}
	}

	/**
	 * Oracle strings carry "user/pass" between the prefix and the first "@". MySQL strings carry
	 * "user&pass" after "?user=".
	 */
	private void setUserAndPassFromJDBC(String url) {
		if (url.contains("@")) {
			if (!url.startsWith("@")) {
			   int shtrudel = url.indexOf("@");
			   String userPass = url.substring(prefix.length(),shtrudel);
			   int slash = userPass.indexOf("/");
			   // With no slash, or a slash at index 0, the whole text becomes the user and pass
			   // and schema stay unset.
			   if (slash<=0) user = userPass;
			   else {
			      user = userPass.substring(0,slash);
			      pass = userPass.substring(slash+1);
				  // schema is only set when a password is present, as the upper-cased user.
				  schema = user.toUpperCase();
			   }
			}
		}
		else {
			if (url.contains("?user=")) {
				int start = url.indexOf("?user=");
				String userPass = url.substring(start+"?user=".length());
				int ampercent = userPass.indexOf("&") ;
				if (ampercent<=0) user = userPass;
				else {
					user = userPass.substring(0,ampercent);
					pass = userPass.substring(ampercent+1);
				    schema = user.toUpperCase();
				}
			}		
		}	
	}

	public String getBaseTable() {
		return baseTable;
	}

	public void setBaseTable(String baseTable) {
		this.baseTable = baseTable;
	}

	public String getTable() {
		return null;
	}

	/**
	 * For the sample in main this returns "JDBC_db1_demo_user_DEMO_SALES_FACT". The table keeps
	 * only the text after its first ":" and the server only the text before its first ".". A null
	 * user prints as "null".
	 */
	public static String combineNameFromJDBCString(String filename) {
      JDBCString jObj = new JDBCString(filename);
      String table = jObj.getBaseTable();
	  if (table.contains(":")) table = table.substring(table.indexOf(":")+1);
	  String user = jObj.getUser();
	  String server = jObj.getServer();
	  if (server.contains(".")) server = server.substring(0,server.indexOf("."));
	  return "JDBC_"+server+"_"+user+"_"+table;
	}
	
    /**
     * Keys are matched ignoring case: user, pass, schema, table, service, sid and url. Any other
     * key returns null. Unset pieces come back as "" instead of null.
     */
    private static String getFromJDBCString(String get, String url) {
      String prefix = "";
	  String server = "";
	  String user = "";
	  String pass = "";
	  String schema = "";
	  String baseTable = "";
	  String service = "";
	  String walletPath = "";
	  String sid = "";
      if (url.contains(oracleJdbcPreFix)) {
         prefix = oracleJdbcPreFix;
      }
      if (url.contains(mysqlJdbcPreFix)) {
         prefix = mysqlJdbcPreFix;
      }
      // Like the constructor, it does the cut-and-parse steps inline on local variables.
      if (!url.startsWith(prefix)) url = url.substring(url.indexOf(prefix));
      int eoj = url.lastIndexOf(";");
      if (eoj > 0) {
         baseTable = url.substring(eoj+1);
         url = url.substring(0,eoj);
      }
	  if (url.contains("@")) {
	 	if (!url.startsWith("@")) {
	 	   int shtrudel = url.indexOf("@");
	 	   String userPass = url.substring(prefix.length(),shtrudel);
	 	   int slash = userPass.indexOf("/");
	 	   if (slash<=0) user = userPass;
	 	   else {
	 	      user = userPass.substring(0,slash);
	 	      pass = userPass.substring(slash+1);
				  schema = user.toUpperCase();
	 	   }
	 	}
	  }
	  else {
	  	if (url.contains("?user=")) {
	  		int start = url.indexOf("?user=");
	  		String userPass = url.substring(start+"?user=".length());
	  		int ampercent = userPass.indexOf("&") ;
	  		if (ampercent<=0) user = userPass;
	  		else {
	  			user = userPass.substring(0,ampercent);
	  			pass = userPass.substring(ampercent+1);
						schema = user.toUpperCase();
	  		}
	  	}		
	  }	
	  int loc = 0;
	  // From here on url is cut back to the "@" part, so the "url" key returns
	  // "@db1.example:1521:orcl" for the sample in main.
	  if (url.contains("@")&&!url.startsWith("@")) {
		url = url.substring(url.indexOf("@"));
	  }
	  if (url.startsWith("@")) {
	  	if (url.startsWith("@//")) {
			loc = url.lastIndexOf("/");
	  		service = url.substring(loc+1);
	  		server = url.substring(3,loc);
	  	}
		else if (url.contains("?TNS_ADMIN=")) {
			walletPath = url.substring(url.indexOf("=")+1);
			service = url.substring(url.indexOf("@")+1,url.indexOf("?"));
		}
	  	else {
			loc = url.lastIndexOf(":");
	  		sid = url.substring(loc+1);
	  		server = url.substring(1,loc);
	  	}
	  }
	  else {
	  	if (prefix.equals(mysqlJdbcPreFix)) {
	  		   if (url.contains("?user=")) {
	  				loc = url.lastIndexOf("/");
	  				service = url.substring(loc+1,url.lastIndexOf("?"));
	  				server = url.substring(prefix.length()+2,loc);
	  		   }
	  	}
	  }
		int ind = server.indexOf(":");
		if (ind>0) {
			Integer.valueOf(server.substring(ind+1,server.length())).intValue();
			server = server.substring(0,ind);
		}
        if (get.equalsIgnoreCase("user"))
          return user;
        else if (get.equalsIgnoreCase("pass"))
          return pass;
	    else if (get.equalsIgnoreCase("schema"))
	      return schema;
        else if (get.equalsIgnoreCase("table"))
          return baseTable;
        else if (get.equalsIgnoreCase("service"))
          return service;
        else if (get.equalsIgnoreCase("sid"))
          return sid;
	    else if (get.equalsIgnoreCase("url"))
	      return url;
	  
	  return null;
	}

	
	/**
	 * Logs the sample string and the user, pass, schema and url pieces parsed from it.
	 */
	static void main(String[] args) {
     String jdbcString = "jdbc:oracle:thin:demo_user/password@db1.example:1521:orcl;OAV:DEMO_SALES_FACT";
	 AnalysisLogger.log(jdbcString);
     AnalysisLogger.log(getFromJDBCString("user", jdbcString));
     AnalysisLogger.log("user:"+getFromJDBCString("user", jdbcString));
     AnalysisLogger.log("pass:"+getFromJDBCString("pass", jdbcString));
     AnalysisLogger.log("schema"+getFromJDBCString("schema", jdbcString));
     AnalysisLogger.log("url"+getFromJDBCString("url", jdbcString));
	}
	
	
}
