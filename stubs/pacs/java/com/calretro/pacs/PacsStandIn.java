// Stand-in for the PACS server that hosts EPVWeb: it deploys the built web app at /EPVWeb and serves,
// over the same study store, the PACS pages the client calls and its WebSocket image stream.
package com.calretro.pacs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Settings (system properties): epv.store (the study store), epv.webapp (the built web app folder),
 * epv.session.timeout (seconds a session may idle), epv.password (the password of user dud).
 */
public class PacsStandIn
{
	public static final String USER = "dud";

	final Path m_store;
	final Path m_webapp;
	final long m_nTimeoutMs;
	final String m_strPassword;

	// the one session
	long m_nLastActive = System.currentTimeMillis();
	boolean m_bExpired = false;

	public PacsStandIn(Path store, Path webapp, long timeoutSeconds, String password)
	{
		m_store = store;
		m_webapp = webapp;
		m_nTimeoutMs = timeoutSeconds * 1000;
		m_strPassword = password;
	}

	// true while the session lives; a sign with bRefresh keeps it alive
	synchronized boolean Sign(boolean bRefresh)
	{
		long now = System.currentTimeMillis();
		if (now - m_nLastActive > m_nTimeoutMs)
			m_bExpired = true;
		if (!m_bExpired && bRefresh)
			m_nLastActive = now;
		return !m_bExpired;
	}

	synchronized boolean Login(String user, String password)
	{
		if (!USER.equals(user) || !m_strPassword.equals(password))
			return false;
		m_bExpired = false;
		m_nLastActive = System.currentTimeMillis();
		return true;
	}

	class ActivitySign extends HttpServlet
	{
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		{
			if (!Sign(!"true".equals(req.getParameter("r_no_refresh"))))
				resp.setHeader("IMAuthentication", "expired");
		}
	}

	class LoginPage extends HttpServlet
	{
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		{
			if (!Login(req.getParameter("reg_user"), req.getParameter("reg_passwd")))
				resp.setHeader("IMAuthentication", "failed");
		}
	}

	class ReportView extends HttpServlet
	{
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			resp.setContentType("text/html;charset=UTF-8");
			Path study = m_store.toAbsolutePath().normalize().resolve(req.getParameter("cGr")).normalize();
			Path report = study.resolve("report.html");
			if (study.startsWith(m_store.toAbsolutePath().normalize()) && Files.isRegularFile(report))
				Files.copy(report, resp.getOutputStream());
			else
				resp.getWriter().print("<html><body><p>This study has no report.</p></body></html>");
		}
	}

	public Server Start(int port, int streamPort) throws Exception
	{
		System.setProperty("epv.store", m_store.toString()); // the web app's study service reads the same store
		Server server = new Server();
		ServerConnector web = new ServerConnector(server);
		web.setPort(port);
		web.setName("web");
		ServerConnector stream = new ServerConnector(server);
		stream.setPort(streamPort);
		stream.setName("stream");
		server.addConnector(web);
		server.addConnector(stream);

		WebAppContext app = new WebAppContext();
		app.setContextPath("/EPVWeb");
		app.setWar(m_webapp.toString());
		app.setVirtualHosts(List.of("@web"));

		ServletContextHandler pages = new ServletContextHandler("/");
		pages.addServlet(new ServletHolder(new ActivitySign()), "/cases/activitysign.jsp");
		pages.addServlet(new ServletHolder(new ReportView()), "/cases/reportview.jsp");
		pages.addServlet(new ServletHolder(new LoginPage()), "/main/login.jsp");
		pages.setVirtualHosts(List.of("@web"));

		ContextHandler streaming = new ContextHandler("/");
		streaming.setHandler(WebSocketUpgradeHandler.from(server, streaming,
				container -> {
					container.setIdleTimeout(Duration.ZERO); // the stream stays open
					container.addMapping("/", (rq, rs, cb) -> new ImageStream(m_store));
				}));
		streaming.setVirtualHosts(List.of("@stream"));

		server.setHandler(new ContextHandlerCollection(app, pages, streaming));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		PacsStandIn pacs = new PacsStandIn(Paths.get(System.getProperty("epv.store", "stubs/pacs/store")),
				Paths.get(System.getProperty("epv.webapp", "target/EPVWeb")),
				Long.parseLong(System.getProperty("epv.session.timeout", "1800")),
				System.getProperty("epv.password", "epvweb"));
		Server server = pacs.Start(8080, 8081);
		System.out.println("EPVWeb: http://localhost:8080/EPVWeb/EPVWeb.html?cStudy=1.2.840.99999.1.1");
		server.join();
	}
}
