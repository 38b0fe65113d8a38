/*
 * Builds and starts an embedded Jetty server on OVWM.httpPort as soon as it is constructed, with
 * gzip compression for text and JSON responses. Requests go through a ContextHandlerCollection
 * that holds two contexts. The /admin context has form-login security and the admin servlets. The
 * "/" context wraps a mutable collection of per-server site contexts. emptyServer, setupServer and
 * setBase add and remove those site contexts while the server runs.
 */
package HTTP;

import HTTP.admin.AddCa;
import HTTP.admin.AddServerServlet;
import HTTP.admin.AdminServlet;
import HTTP.admin.ChangeCredentials;
import HTTP.admin.DelCa;
import HTTP.admin.DelCert;
import HTTP.admin.GetAll;
import HTTP.admin.GetCa;
import HTTP.admin.GetCertServlet;
import HTTP.admin.LoginServiceWraper;
import HTTP.admin.LoginServlet;
import HTTP.admin.NewCert;

import java.net.InetSocketAddress;

import javax.servlet.MultipartConfigElement;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.security.Constraint;

import ovwm.OVWM;

/**
 * WebInterface for OVWM.
 *
 */
public class HTTPServer {

    /**
     * The true flag makes the collection mutable while running, so site contexts can be added and
     * removed after server.start().
     */
    private final HandlerCollection siteHandlerCollection = new HandlerCollection(true);
    /**
     * Registered as a server bean and used as the admin context's login service.
     */
    private final LoginServiceWraper loginService = new LoginServiceWraper();
    private final org.eclipse.jetty.server.Server server;

    public HTTPServer() throws Exception {
        server = new org.eclipse.jetty.server.Server(new InetSocketAddress(OVWM.httpPort));
        final ContextHandlerCollection mainhc = new ContextHandlerCollection();
        mainhc.addHandler(addAdmin(mainhc));
        ContextHandler siteContextHandler = new ContextHandler(mainhc, "/");
        siteContextHandler.setHandler(siteHandlerCollection);
        mainhc.addHandler(siteContextHandler);

        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.addIncludedMimeTypes(new String[] { "text/plain", "text/css", "text/html", "text/javascript", "application/javascript", "application/json" });
        gzipHandler.setHandler(mainhc);
        server.setHandler(gzipHandler);
        // Starting here means constructing the object binds the port and throws if the port is
        // unavailable.
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    private void addServlet(ServletContextHandler sch, Class c) {
        ServletHolder servletHolder = new ServletHolder(c);

        if (c.getAnnotation(MultipartConfig.class) != null) {
            servletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement((MultipartConfig) c.getAnnotation(MultipartConfig.class)));
        }

        WebServlet webServlet = (WebServlet) c.getAnnotation(WebServlet.class);
        for (String urlPattern : webServlet.urlPatterns()) {
            sch.addServlet(servletHolder, urlPattern);
        }
    }

    private Handler addAdmin(ContextHandlerCollection mainhc) {
        // SESSIONS is needed because form authentication keeps the logged-in user in the HTTP
        // session, and SECURITY enables the security handler set below.
        ServletContextHandler sch = new ServletContextHandler(mainhc, "/admin", ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        sch.setResourceBase("admin");
        sch.addServlet(DefaultServlet.class, "/static/*");
        Class[] servlets = new Class[]{
            LoginServlet.class,
            ChangeCredentials.class,
            GetAll.class,
            AddServerServlet.class,
            NewCert.class,
            DelCert.class,
            GetCertServlet.class,
            AddCa.class,
            GetCa.class,
            DelCa.class,
            AdminServlet.class
        };

        for (Class servlet : servlets) {
            addServlet(sch, servlet);
        }

        server.addBean(loginService);
        final ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
        // The role "**" matches any authenticated user, so login is required but no specific role
        // is.
        Constraint constraint = new Constraint("FORM", "**");
        constraint.setAuthenticate(true);
        ConstraintMapping cm = new ConstraintMapping();
        cm.setPathSpec("/");
        cm.setConstraint(constraint);

        // Static files rule
        Constraint staticConstraint = new Constraint();
        staticConstraint.setAuthenticate(false);

        ConstraintMapping cmStatic = new ConstraintMapping();
        cmStatic.setPathSpec("/static/*");
        cmStatic.setConstraint(staticConstraint);

        csh.addConstraintMapping(cmStatic);
        csh.addConstraintMapping(cm);

        // The login page and the error page are both /login, and false means the login page is
        // reached by redirect rather than by an internal forward.
        csh.setAuthenticator(new FormAuthenticator("/login", "/login", false));
        csh.setLoginService(loginService);
        sch.setSecurityHandler(csh);

        return sch;
    }

    /**
     * Stops and detaches every site context, including the root one added by setBase, so that root
     * context must be added again afterwards. getHandlers() is null when the collection is empty.
     */
    public void emptyServer() throws Exception {
        if (siteHandlerCollection.getHandlers() != null) {
            for (Handler handler : siteHandlerCollection.getHandlers()) {
                siteHandlerCollection.removeHandler(handler);
                handler.stop();
            }
        }
    }

    /**
     * Mounts a context at "/" + server name with /usage, /server and /user, each a servlet
     * instance bound to sc. AllowNullPathInfo lets "/name" be handled without a redirect to
     * "/name/". The context is started explicitly because the enclosing collection is already
     * running.
     */
    public void setupServer(ovwm.ServerManager.Server sc) throws Exception {
        final ServletContextHandler sch;
        sch = new ServletContextHandler();
        sch.setResourceBase("ovwm");
        sch.setContextPath("/" + sc.getName());
        sch.setAllowNullPathInfo(true);

        sch.addServlet(new ServletHolder(new UsageServlet(sc)), "/usage");
        sch.addServlet(new ServletHolder(new ServerServlet(sc)), "/server");
        sch.addServlet(new ServletHolder(new UserServlet(sc)), "/user");
        sch.addServlet(DefaultServlet.class, "/static/*");
        siteHandlerCollection.addHandler(sch);
        sch.start();
    }

    /**
     * Adds the root context with the index page and static files. Like setupServer's contexts, it
     * must be started by hand because the collection is already running.
     */
    public void setBase() throws Exception {
        final ServletContextHandler sch;
        sch = new ServletContextHandler();
        sch.setResourceBase("ovwm");
        sch.setContextPath("/");
        sch.addServlet(DefaultServlet.class, "/static/*");
        sch.addServlet(new ServletHolder(new IndexServlet()), "/");

        siteHandlerCollection.addHandler(sch);
        sch.start();
    }


}
