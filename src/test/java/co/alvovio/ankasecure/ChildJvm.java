package co.alvovio.ankasecure;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Runs the program's main classes in child JVMs (they call System.exit), each in a working
 * directory that holds a cli.properties pointing at an in-process stand-in service.
 */
public final class ChildJvm {

    public static final String CLI = "co.alvovio.ankasecure.core.cli.AnkaSecureCLI";
    public static final String CLIENT_ID = "myAppId";
    public static final String CLIENT_SECRET = "myAppSecret";

    public record Result(int exit, String out, String err) {
    }

    private ChildJvm() {
    }

    public static StandInServer startStandIn() throws IOException {
        return StandInServer.start(0, Path.of("stubs/standin.properties"));
    }

    /** A working directory with the shipped cli.properties pointed at the stand-in's port. */
    public static Path workDir(StandInServer standIn) throws IOException {
        Path dir = Files.createTempDirectory("ankasecure-");
        String props = Files.readString(Path.of("src/main/resources/cli.properties"))
                .replace("openapi.port=8091", "openapi.port=" + standIn.port());
        Files.writeString(dir.resolve("cli.properties"), props);
        return dir;
    }

    /** A working directory whose cli.properties was initialised with the given credentials. */
    public static Path initialisedWorkDir(StandInServer standIn, String clientId, String secret) throws IOException {
        Path dir = workDir(standIn);
        Result r = cli(dir, "init", "--silent", "--client-id", clientId, "--client-secret", secret);
        if (r.exit() != 0) {
            throw new IllegalStateException("init failed: " + r);
        }
        return dir;
    }

    public static Result cli(Path dir, String... args) {
        return run(dir, null, CLI, args);
    }

    public static Result run(Path dir, String stdin, String mainClass, String... args) {
        // Reuses this JVM's java binary and class path so the child sees the same main and test
        // classes; C1-only compilation shortens start-up.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        try {
            // Output goes to files rather than pipes, so a chatty child cannot stall on a full
            // pipe while this thread waits.
            Path out = Files.createTempFile(dir, "out", ".txt");
            Path err = Files.createTempFile(dir, "err", ".txt");
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                    .redirectOutput(out.toFile()).redirectError(err.toFile());
            Process p = pb.start();
            if (stdin != null) {
                p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
            }
            // Closing stdin even when nothing was written gives a prompting child end of input
            // instead of a hang.
            p.getOutputStream().close();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IllegalStateException("timed out: " + cmd);
            }
            Result r = new Result(p.exitValue(), Files.readString(out), Files.readString(err));
            Files.delete(out);
            Files.delete(err);
            return r;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
