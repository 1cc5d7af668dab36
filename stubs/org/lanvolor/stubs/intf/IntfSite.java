// STAND-IN for the INTF manuscript web site (see the class comment and the README).
package org.lanvolor.stubs.intf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the INTF manuscript web site, which cannot be reached here. A small HTTP server on
 * localhost that renders the manuscript list, the details page and the codex viewer page, from a
 * JSON data file of manuscripts, in the HTML that INTF.java reads. INTF.java keeps its fixed
 * URLs; the JVM reaches this server through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *
 * Usage: IntfSite PORT DATAFILE
 */
public class IntfSite {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("INTF site stand-in on localhost:"+args[0]+" serving "+args[1]);
	}

	public static HttpServer start(int port, String dataFile) throws Exception {
		final JSONArray manuscripts = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/vmr/NTVMR/ListeHandschriften.php", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				Map<String, String> params = params(exchange);
				reply(exchange, params.containsKey("ObjID") ? details(find(manuscripts, params.get("ObjID"))) : list(manuscripts));
			}
		});
		server.createContext("/vmr/NTVMR/viewer/viewerCodex01.php", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				reply(exchange, viewer(find(manuscripts, params(exchange).get("msNr"))));
			}
		});
		server.start();
		return server;
	}

	/** Parameters of the query and of a form-encoded body. */
	static Map<String, String> params(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			InputStream is = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int len; (len = is.read(buffer))>-1;) body.write(buffer, 0, len);
			String query = exchange.getRequestURI().getRawQuery();
			for(String part : ((query==null ? "" : query)+"&"+body.toString("UTF-8")).split("&")) {
				int eq = part.indexOf('=');
				if(eq>0) params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq+1), "UTF-8"));
			}
		} catch(Exception e) {}
		return params;
	}

	static void reply(HttpExchange exchange, String html) {
		try {
			byte[] bytes = html.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		} catch(Exception e) {}
	}

	static JSONObject find(JSONArray manuscripts, String objectID) {
		for(int i=0; i<manuscripts.length(); i++) {
			if(manuscripts.getJSONObject(i).getString("objectID").equals(objectID)) return manuscripts.getJSONObject(i);
		}
		return new JSONObject("{\"objectID\":\"\",\"parts\":[],\"pages\":[]}");
	}

	static String list(JSONArray manuscripts) {
		StringBuffer html = new StringBuffer("<html><body><table><tr><th>Object ID</th><th>Instance</th><th>GA</th><th>Century</th><th>Leaves</th></tr>\n");
		for(int i=0; i<manuscripts.length(); i++) {
			JSONObject m = manuscripts.getJSONObject(i);
			JSONArray parts = m.getJSONArray("parts");
			for(int j=0; j<parts.length(); j++) {
				JSONObject p = parts.getJSONObject(j);
				html.append("<tr><td>"+m.getString("objectID")+"</td><td>"+p.getString("instance")+"</td><td>"+p.getString("ga")+"</td><td>"
						+p.getString("century")+"</td><td>"+p.getString("leaves")+"</td><td><a href=\"?ObjID="+m.getString("objectID")+"\">details</a></td></tr>\n");
			}
		}
		return html.append("</table></body></html>").toString();
	}

	static String details(JSONObject m) {
		StringBuffer html = new StringBuffer("<html><body>\n");
		JSONArray parts = m.getJSONArray("parts");
		for(int j=0; j<parts.length(); j++) {
			JSONObject p = parts.getJSONObject(j);
			html.append("<div class=\"instance\"><p><span>image</span>&nbsp;<img src=./images/"+p.getString("images")+"Pixel.png /> ");
			html.append("<span>trans</span>&nbsp;<img src=./images/"+p.getString("trans")+"Pixel.png /> ");
			html.append("<span>index</span>&nbsp;<img src=./images/"+p.getString("index")+"Pixel.png /></p>\n<table>");
			html.append("<tr><th>GA number</th><td>"+p.getString("ga")+"</td></tr>");
			html.append("<tr><th>Object ID</th><td> "+m.getString("objectID")+"</td></tr>");
			html.append("<tr><th>Instance ID</th><td>"+p.getString("instance")+"</td></tr>");
			html.append("<tr><th>Content</th><td>"+p.getString("content")+"</td></tr>");
			for(String[] f : new String[][] {{"Language", "language"}, {"Century", "century"}, {"Material", "material"}, {"Leaves", "leaves"},
					{"Columns", "columns"}, {"Lines", "lines"}, {"Height", "height"}, {"Width", "width"}}) {
				if(p.has(f[1])) html.append("<tr><th>"+f[0]+"</th><td>"+p.getString(f[1])+"</td></tr>");
			}
			if(p.has("ldabRef")) html.append("<tr><th>LDAB</th><td><a href=\"http://www.trismegistos.org/ldab/text.php?tm="+p.getString("ldabRef")
					+"\" target=\"_blank\" style=\"color:#0000CC\">"+p.getString("ldab")+"</a></td></tr>");
			if(p.has("ownerRef")) html.append("<tr><th>Owner</th><td><form action=\"Besitzer.php\" method=\"post\"><input type=\"hidden\" name=\"besitzernummer\" value=\""
					+p.getString("ownerRef")+"\" /></form>"+p.getString("owner")+"</td></tr>");
			if(p.has("shelf")) html.append("<tr><th>Shelf number</th><td>"+p.getString("shelf")+"</td></tr>");
			html.append("</table></div>\n");
		}
		return html.append("</body></html>").toString();
	}

	static String viewer(JSONObject m) {
		StringBuffer html = new StringBuffer("<html><body><div id=\"pages\">\n");
		JSONArray pages = m.getJSONArray("pages");
		for(int j=0; j<pages.length(); j++) {
			JSONObject p = pages.getJSONObject(j);
			String image = m.getString("objectID")+"_"+p.getInt("id");
			html.append("<div><img  class=\"transLink\" src=\"../images/thumbs/"+image+".jpg\" alt=\"\" href=\"../transcript.php?docID="+m.getString("objectID")
					+"&amp;pageID="+p.getInt("id")+"\" bild=\"../images/"+image+".jpg\" title=\"folio["+p.getString("folio")+"]\" onclick=\"show(cuNr["+p.getInt("id")
					+"-1])\""+(p.has("ownerRef") ? " bibl=\""+p.getString("ownerRef")+"\" adrAnzeige=\"address "+p.getString("ownerRef")+"\"" : "")+" />");
			html.append("<span class=\"fontKlein3\">"+p.getString("folio")+"</span><span class=\"fontKlein3\">folio "+p.getString("folio")+"<br />"
					+p.getString("coverage")+"</span><span class=\"fontKlein3\"></span></div>\n");
		}
		return html.append("</div></body></html>").toString();
	}
}
