package app.core;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-ins of stubs/ on free ports (the name server, and python's http.server serving
 * stubs/download) and points the game at them through "pdc.servers"; close() stops them.
 */
final class StandIns implements AutoCloseable {
  private final List<Process> processes = new ArrayList<>();
  private final String before = System.getProperty("pdc.servers");

  /** namesJson: the names already given out, name to device id, e.g. {"Bob": "42"}. */
  StandIns(String namesJson) throws Exception {
    Path names = Files.createTempFile("names", ".json");
    Files.writeString(names, namesJson);
    names.toFile().deleteOnExit();
    try {
      int namePort = start("python3", "stubs/name_server.py", "PORT", names.toString());
      int httpPort = start("python3", "-m", "http.server", "PORT", "--bind", "127.0.0.1", "--directory", "stubs/download");
      System.setProperty("pdc.servers", "127.0.0.1:" + namePort + ":" + httpPort);
    } catch (Exception | AssertionError e) {
      close();
      throw e;
    }
  }

  private int start(String... command) throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    command[java.util.Arrays.asList(command).indexOf("PORT")] = "" + port;
    processes.add(new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
    for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
      try (Socket up = new Socket("127.0.0.1", port)) {
        return port;
      } catch (IOException notYet) {
        if (System.currentTimeMillis() > end) throw new AssertionError("stand-in not up: " + String.join(" ", command));
      }
    }
  }

  @Override
  public void close() {
    processes.forEach(Process::destroy);
    if (before == null) System.clearProperty("pdc.servers");
    else System.setProperty("pdc.servers", before);
  }
}
