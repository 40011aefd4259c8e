/*
 * Runs a Python script from stubs/ as a child process and exposes the port it reports. Usable in
 * try-with-resources: start spawns the script and reads its announced port, url builds the local
 * base address, and close destroys the process.
 */
package pro.drarinia.axenapi.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: a stand-in of the folder stubs/ run as a process on a free port of this machine,
 * stopped on close.
 */
public final class Stubs implements AutoCloseable {

    private final Process process;
    private final int port;

    private Stubs(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /**
     * Starts {@code stubs/<name>.py --port 0 <args>} and waits for the port it listens on.
     */
    public static Stubs start(String name, String... args) throws IOException {
        // "--port 0" leaves the choice of port to the script, which must then report the real port
        // on stdout. -B keeps Python from writing bytecode files.
        List<String> command = new ArrayList<>(List.of("python3", "-B", "stubs/" + name + ".py", "--port", "0"));
        command.addAll(List.of(args));
        // stderr is inherited so script errors show in the test output; only stdout is piped for
        // the handshake.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line or closes stdout; null means the process
        // ended without printing.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The first line must read "listening on <port>". Anything else kills the process and
        // fails with the line in the message. For example, "listening on 53211" yields port 53211.
        if (line == null || !line.startsWith("listening on ")) {
            process.destroy();
            throw new IOException("stubs/" + name + ".py did not start: " + line);
        }
        return new Stubs(process, Integer.parseInt(line.substring("listening on ".length()).trim()));
    }

    public String url() {
        return "http://localhost:" + port;
    }

    @Override
    public void close() {
        // destroy() asks the process to end and does not wait for it to exit.
        process.destroy();
    }
}
