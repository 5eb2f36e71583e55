/*
 * Starts an embedded Jetty server on a free loopback port, routes every path to a streaming HTTP
 * invoker exporter for GreetingService, then builds a client proxy for the same interface pointed
 * at that port and prints the results of two remote calls. The exporter is set up before the
 * server starts, the URL is built only after start because the port is chosen then, and the server
 * is stopped in finally. writeGreeting shows a stream argument: the text printed is what ends up
 * in the caller's local ByteArrayOutputStream.
 */
package com.telteno.commons.java.example;

import com.telteno.commons.java.spring.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import com.telteno.commons.java.spring.remoting.httpinvoker.NullHttpInvocationObserver;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerProxyFactoryBean;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Exports a service over HTTP in embedded Jetty and calls it through the streaming HTTP invoker proxy.
 */
public class RemotingExample {

    public interface GreetingService {
        String greet(String name);

        void writeGreeting(String name, OutputStream out) throws IOException;
    }

    static class SimpleGreetingService implements GreetingService {
        public String greet(String name) {
            return "Hello, " + name + "!";
        }

        public void writeGreeting(String name, OutputStream out) throws IOException {
            out.write(("Streamed hello, " + name + "!").getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        // All arguments joined by spaces form the name; with no arguments it is "world".
        String name = args.length > 0 ? String.join(" ", args) : "world";

        StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
        exporter.setService(new SimpleGreetingService());
        exporter.setServiceInterface(GreetingService.class);
        // No Spring container runs here, so afterPropertiesSet must be called by hand before the
        // exporter handles requests.
        exporter.afterPropertiesSet();
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                exporter.handleRequest(request, response); // every method, HEAD included
            }
        }), "/*");
        // Port 0 lets the system pick a free port on the loopback address.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(handler);
        server.start();
        try {
            // The first connector's local port is known only after start, so the URL must be built
            // here.
            String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/greeting";
            // The URL is passed as a supplier, read by the factory when it needs the address.
            StreamHttpInvokerProxyFactoryBean proxyFactory = new StreamHttpInvokerProxyFactoryBean(() -> url);
            proxyFactory.setServiceInterface(GreetingService.class);
            proxyFactory.setHttpInvokerRequestExecutor(new HttpComponentsHttpInvokerRequestExecutor(HttpClients.createDefault(), null,
                    NullHttpInvocationObserver.nullHttpInvocationsActivityObserver()));
            // Must follow setting the interface and executor, since it builds the proxy from them.
            proxyFactory.afterPropertiesSet();
            GreetingService client = (GreetingService) proxyFactory.getObject();

            System.out.println(client.greet(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.writeGreeting(name, out);
            System.out.println(out.toString(StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally shuts the server down even when a remote call fails.
            server.stop();
        }
    }
}
