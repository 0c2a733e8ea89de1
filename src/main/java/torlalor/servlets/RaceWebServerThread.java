/*
 * Builds an embedded Jetty server that maps each page address to its handler, all sharing the one
 * TorlaLorView, and runs it on a separate thread. run starts the server and blocks until it stops,
 * and StopServer ends it from another thread.
 */
package torlalor.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import torlalor.TorlaLorView;

/** The local web server for registration and results pages, on its own thread. */
public class RaceWebServerThread extends Thread {
    private final Server server;

    public RaceWebServerThread(int port, TorlaLorView view) {
        super("RaceWebServer");
        // A daemon thread does not keep the JVM alive once the desktop program exits.
        setDaemon(true);
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        mount(context, "/servlets/login", new LoginWebServerHandler(view));
        mount(context, "/servlets/admin", new AdminWebServerHandler(view));
        mount(context, "/servlets/newregistration", new RegistrationWebServerHandler(view));
        mount(context, "/servlets/register", new EditRegistrationWebServerHandler(view));
        mount(context, "/servlets/results", new ResultsWebServerHandler(view));
        mount(context, "/servlets/runner", new RunnerWebServerHandler(view));
        // /servlets/ itself leads to the registrations list; other unknown addresses get 404.
        mount(context, "/servlets/*", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                throws IOException {
                // Path info is null for /servlets and "/" for /servlets/; anything longer, such as
                // /servlets/foo, is unknown. Only GET is handled here, and other methods get
                // HttpServlet's default reply.
                if (req.getPathInfo() == null || req.getPathInfo().equals("/")) {
                    WebUi.redirect(resp, "/servlets/admin");
                } else {
                    resp.sendError(404);
                }
            }
        });
        server.setHandler(context);
    }

    private static void mount(ServletContextHandler context, String path, HttpServlet servlet) {
        context.addServlet(new ServletHolder(servlet), path);
    }

    @Override
    public void run() {
        try {
            server.start();
            // join blocks this thread until the server stops; a failure to bind the port ends up
            // in the catch below.
            server.join();
        } catch (Exception e) {
            System.out.println("Web server stopped: " + e);
        }
    }

    public void StopServer() {
        try {
            server.stop();
        } catch (Exception e) {
            System.out.println("Web server did not stop: " + e);
        }
    }
}
