// Stand-in for the Alfresco servers that the tool talks to (see README.md): the source and target
// repositories and the cul web script, in one embedded Jetty server behind one account.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
	static final String KEYSTORE_PASSWORD = "changeit";

	/** Arguments: the account's user name and password. */
	public static void main(String[] args) throws Exception {
		String account = "Basic " + Base64.getEncoder().encodeToString((args[0] + ":" + args[1]).getBytes(StandardCharsets.UTF_8));
		CmisStandInService.loadModel(new JSONObject(resource("/model.json")));
		CmisStandInService.Repo source = new CmisStandInService.Repo("source");
		CmisStandInService.Repo target = new CmisStandInService.Repo("target");
		seed(source, new JSONArray(resource("/seed.json")));

		Server server = new Server(8080);
		HttpConfiguration https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer());
		ServerConnector tls = new ServerConnector(server, new SslConnectionFactory(sslContext(), "http/1.1"),
				new HttpConnectionFactory(https));
		tls.setPort(443);
		server.addConnector(tls);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/alfresco");
		context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, new AbstractServiceFactory() {
			@Override
			public CmisService getService(CallContext call) {
				HttpServletRequest request = (HttpServletRequest) call.get(CallContext.HTTP_SERVLET_REQUEST);
				return new CmisStandInService(request.getServletPath().startsWith("/service/") ? source : target,
						call.getUsername());
			}
		});
		for (String path : new String[] { "/service/cmis/*", "/api/-default-/public/cmis/versions/1.0/atom/*" }) {
			ServletHolder cmis = new ServletHolder(CmisAtomPubServlet.class);
			cmis.setInitParameter("cmisVersion", "1.0");
			cmis.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
			context.addServlet(cmis, path);
		}
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				LocalDate date;
				try {
					date = LocalDate.parse(String.valueOf(request.getParameter("date")));
				} catch (DateTimeParseException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "date must be yyyy-MM-dd");
					return;
				}
				JSONArray uuids = new JSONArray();
				synchronized (source) {
					source.nodes.values().stream().filter(n -> n.parentId != null
							&& n.created.toZonedDateTime().withZoneSameInstant(ZoneOffset.UTC).toLocalDate().equals(date))
							.forEach(n -> uuids.put(n.id));
				}
				response.setContentType("application/json;charset=UTF-8");
				response.getWriter().write(new JSONObject().put("date", date.toString()).put("uuids", uuids).toString());
			}
		}), "/service/cul");

		HandlerWrapper auth = new HandlerWrapper() {
			@Override
			public void handle(String path, Request base, HttpServletRequest request, HttpServletResponse response)
					throws IOException, javax.servlet.ServletException {
				// Only the one account given as arguments is accepted, whereas Alfresco
				// authenticates each of its users and applies their permissions.
				if (account.equals(request.getHeader("Authorization"))) {
					super.handle(path, base, request, response);
				} else {
					response.setHeader("WWW-Authenticate", "Basic realm=\"Alfresco\"");
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					base.setHandled(true);
				}
			}
		};
		auth.setHandler(context);
		server.setHandler(auth);
		server.start();
		System.out.println("Alfresco stand-in ready: http://localhost:8080/alfresco, https://repo-test.example/alfresco");
		server.join();
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = StandIn.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Seed entries: uuid, name, content, createdBy, created and aspects {aspect id -> {property id -> value}}. */
	private static void seed(CmisStandInService.Repo repo, JSONArray documents) {
		for (int i = 0; i < documents.length(); i++) {
			JSONObject doc = documents.getJSONObject(i);
			CmisStandInService.Node node = new CmisStandInService.Node();
			node.id = doc.getString("uuid");
			node.typeId = "cmis:document";
			node.name = doc.getString("name");
			node.parentId = repo.rootId;
			node.createdBy = doc.getString("createdBy");
			node.created = GregorianCalendar.from(Instant.parse(doc.getString("created")).atZone(ZoneOffset.UTC));
			node.content = doc.getString("content").getBytes(StandardCharsets.UTF_8);
			node.mimeType = "text/plain";
			JSONObject aspects = doc.getJSONObject("aspects");
			for (String aspect : aspects.keySet()) {
				node.aspects.add(aspect);
				JSONObject props = aspects.getJSONObject(aspect);
				for (String prop : props.keySet()) {
					node.aspectProperties.put(prop, CmisStandInService.aspectProperty(prop, props.getString(prop)));
				}
			}
			repo.nodes.put(node.id, node);
		}
	}

	/** TLS for repo-test.example with a self-signed certificate, made with keytool when missing. */
	private static SslContextFactory.Server sslContext() throws Exception {
		File keystore = new File(System.getProperty("standin.keystore"));
		if (!keystore.exists()) {
			keystore.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "repo-test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=repo-test.example", "-ext", "SAN=dns:repo-test.example", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.getPath());
		ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
		ssl.setKeyStoreType("PKCS12");
		return ssl;
	}
}
