package com.selroria.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An example node ({@link ExampleNode}) in a JVM of its own, started with this JVM's java and
 * class path, and driven through its standard input one command at a time.
 */
public class NodeProcess implements AutoCloseable {
    private final Process process;

    private final BufferedReader output;

    private final PrintWriter input;

    private final String readyLine;

    private NodeProcess(Process process) throws IOException {
        this.process = process;
        // UTF-8, matching the reader the child's main uses.
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush sends each command at once; without it, command would wait forever for an
        // answer to a line still in the buffer.
        this.input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // The constructor blocks until the child's first line; a child that ends first makes
        // readLine throw IOException.
        this.readyLine = readLine();
    }

    /**
     * Starts the node and waits until it is ready.
     *
     * @param bootstrap "host:port" of the node to join; null for a root node
     * @param options "firewalled", "lan" (see {@link ExampleConfig})
     * @throws IOException if the node did not start
     */
    public static NodeProcess start(String derbyHome, String name, String bootstrap, String... options) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
                Example.class.getName(), "node", derbyHome, name));
        if (bootstrap != null) {
            command.add(bootstrap);
        }
        command.addAll(Arrays.asList(options));
        // Inheriting stderr shows the child's errors here and keeps an unread error pipe from
        // filling and stalling the child.
        NodeProcess node = new NodeProcess(new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start());
        // The first line has to be this node's ready line. main's error line fails this check and
        // the child is killed.
        if (!node.readyLine.startsWith("node: " + name + " ready at ")) {
            node.process.destroyForcibly();
            throw new IOException("Node " + name + " did not start: " + node.readyLine);
        }
        return node;
    }

    /**
     * @return this JVM's class path; under a class loader of its own (mvn exec:java), that loader's
     */
    private static String classPath() {
        ClassLoader loader = NodeProcess.class.getClassLoader();
        // On Java 9 and later the application loader is no URLClassLoader, so java.class.path is
        // used.
        if (!(loader instanceof URLClassLoader)) {
            return System.getProperty("java.class.path");
        }
        List<String> path = new ArrayList<String>();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            try {
                // Going through the URI decodes escapes such as %20 in the paths.
                path.add(Paths.get(url.toURI()).toString());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return String.join(File.pathSeparator, path);
    }

    private String readLine() throws IOException {
        String line = output.readLine();
        if (line == null) {
            throw new IOException("The node's JVM ended");
        }
        return line;
    }

    /**
     * @return the line the node printed once ready: "node: NAME ready at HOST:PORT"
     */
    public String getReadyLine() {
        return readyLine;
    }

    /**
     * @return the node's address, "host:port"
     */
    public String getAddress() {
        return readyLine.substring(readyLine.lastIndexOf(' ') + 1);
    }

    /**
     * @return the node's one-line answer
     */
    public String command(String line) throws IOException {
        input.println(line);
        // Exactly one answer line is read for each command, matching ExampleNode.execute.
        return readLine();
    }

    /**
     * Stops the node and its JVM.
     */
    public void close() throws IOException, InterruptedException {
        // The stop answer is not read. The child gets 20 seconds to exit before it is killed.
        input.println("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
