package de.zenbemex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Starts a service of the program in its own JVM, with the test class path in its order and the
 * stand-in printers of the given folder, as the README's start commands do.
 */
public final class Dienst implements AutoCloseable {

	private final Process m_prozess;

	private Dienst(Process prozess) {
		m_prozess = prozess;
	}

	public static Dienst starte(Path drucker, Class<?> main, Path ausgabe, Object... args) throws Exception {
		Dienst dienst = new Dienst(prozess(drucker, main, ausgabe, args));
		warte(() -> Files.readString(ausgabe).contains("STARTED"), "STARTED in " + ausgabe);
		return dienst;
	}

	/** Starts the service without waiting for STARTED. */
	public static Process prozess(Path drucker, Class<?> main, Path ausgabe, Object... args) throws Exception {
		List<String> befehl = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dzenbemex.drucker=" + drucker, "-cp", System.getProperty("java.class.path"), main.getName()));
		for (Object arg : args) {
			befehl.add(arg.toString());
		}
		return new ProcessBuilder(befehl).redirectErrorStream(true).redirectOutput(ausgabe.toFile()).start();
	}

	/** Sends SIGTERM, as a service manager does, and returns the exit code. */
	public int stoppe() throws InterruptedException {
		m_prozess.destroy();
		if (!m_prozess.waitFor(20, TimeUnit.SECONDS)) {
			throw new AssertionError("Dienst hat nicht gestoppt");
		}
		return m_prozess.exitValue();
	}

	@Override
	public void close() {
		m_prozess.destroyForcibly();
	}

	public static void warte(Callable<Boolean> bedingung, String was) throws Exception {
		long ende = System.currentTimeMillis() + 30_000;
		while (!bedingung.call()) {
			if (System.currentTimeMillis() > ende) {
				throw new AssertionError("Zeit abgelaufen: " + was);
			}
			Thread.sleep(100);
		}
	}

	public static byte[] pdf(int seiten) throws Exception {
		try (PDDocument dokument = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < seiten; i++) {
				dokument.addPage(new PDPage());
			}
			dokument.save(out);
			return out.toByteArray();
		}
	}

	/** True once the file holds what was stored in it: the services write it in one go. */
	public static boolean geschrieben(Path datei) throws Exception {
		return Files.exists(datei) && Files.size(datei) > 0;
	}

	public static Properties lade(Path datei) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(datei.toFile())) {
			props.load(in);
		}
		return props;
	}

	/** The lines of a stand-in printer's jobs.log, none when it printed nothing. */
	public static List<String> jobs(Path drucker) throws Exception {
		Path log = drucker.resolve("jobs.log");
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}
}
