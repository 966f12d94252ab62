/*
 * These tests cover a converter that rewrites repository XML: each child of a FeatureSet becomes
 * an Element with name and type attributes and one locator child, and unknown nodes are commented
 * out and logged. Each test builds input in a JUnit temporary folder. It then either runs main in
 * a child JVM or calls readXML then writeXML, and reads the result back through DOM and XPath. The
 * last two tests check the log file's name and line layout.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

public class FormatXMLV2Test {
	@TempDir
	Path dir;

	/**
	 * Files.writeString creates or truncates the file, so reusing a name replaces the earlier
	 * content.
	 */
	private Path write(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	/**
	 * The body is inserted as is, so each body line must bring its own indentation and newline.
	 */
	private static String repository(String featureSetBody) {
		return "<Repo>\n\t<FeatureSet name=\"Login\">\n" + featureSetBody + "\t</FeatureSet>\n</Repo>\n";
	}

	/**
	 * The same path is read and written, so the file is converted in place before being parsed
	 * again.
	 */
	private Document convert(String featureSetBody) throws Exception {
		String path = write("repo.xml", repository(featureSetBody)).toString();
		FormatXMLV2 xml = new FormatXMLV2();
		xml.readXML(path);
		xml.writeXML(path);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	private static String eval(Document doc, String expression) throws Exception {
		// An expression that matches nothing evaluates to the empty string, so a missing node
		// fails the equality check rather than throwing.
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	@Test
	public void mainConvertsEveryXmlFileInItsFolderAndSkipsAMalformedOne() throws Exception {
		Path valid = write("valid.xml", repository("\t\t<btnLogin value=\"//button\"/>\n"));
		Path unknown = write("unknown.xml", repository("\t\t<fooBar value=\"x\"/>\n"));
		Path malformed = write("malformed.xml", "<Repo><FeatureSet name=\"a\">");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The working directory is the temporary folder, so main's folder scan and its log file
		// both land there.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "FormatXMLV2")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Exit code 0 is expected even with a malformed file, because that failure must be logged
		// rather than end the run.
		assertEquals(0, process.waitFor());

		assertTrue(Files.readString(valid).contains("<Element name=\"btnLogin\" type=\"Button\">"));
		assertTrue(Files.readString(unknown).contains("<!--<fooBar value=\"x\"/>-->"));
		assertEquals("<Repo><FeatureSet name=\"a\">", Files.readString(malformed));
		String log = Files.readString(dir.resolve("AutomatedXMLConverter.log"));
		assertTrue(log.contains("SAXParseException"));
		assertTrue(log.contains("Invalid node: <fooBar value=\"x\"/>"));
		assertTrue(log.contains("WARN;"));
	}

	@Test
	public void readXMLThenWriteXMLConvertsOneFile() throws Exception {
		Document doc = convert("\t\t<txtUser value=\"user\"/>\n");
		assertEquals("Login", eval(doc, "/Repo/FeatureSet/@name"));
		assertEquals("Textbox", eval(doc, "/Repo/FeatureSet/Element[@name='txtUser']/@type"));
		assertEquals("user", eval(doc, "/Repo/FeatureSet/Element/id"));
		// The element should hold only id and a PageTitle of a single space, which is why the
		// child count is 2.
		assertEquals(" ", eval(doc, "/Repo/FeatureSet/Element/PageTitle"));
		assertEquals("2", eval(doc, "count(/Repo/FeatureSet/Element/*)"));
	}

	@Test
	public void readXMLParsesOnlyPathsEndingInXml() throws Exception {
		FormatXMLV2 xml = new FormatXMLV2();
		xml.readXML(write("first.xml", repository("\t\t<btnFirst value=\"a\"/>\n")).toString());
		xml.readXML(write("second.XML", repository("\t\t<btnSecond value=\"b\"/>\n")).toString());
		String out = dir.resolve("out.xml").toString();
		xml.writeXML(out);
		assertTrue(Files.readString(Path.of(out)).contains("btnFirst"));
	}

	@Test
	public void locatorRules() throws Exception {
		// The value picks the locator: "//" gives xpath, "name=" and "css=" keep the whole value,
		// "link=" drops only the leading prefix ("link=Unlink=all" gives "Unlink=all"), and
		// anything else gives id.
		Document doc = convert("\t\t<btnA value=\"//a\"/>\n\t\t<btnB value=\"name=q\"/>\n\t\t<btnC value=\"css=.c\"/>\n"
				+ "\t\t<btnD value=\"link=Unlink=all\"/>\n\t\t<btnE value=\"e\"/>\n");
		assertEquals("//a", eval(doc, "//Element[@name='btnA']/xpath"));
		assertEquals("name=q", eval(doc, "//Element[@name='btnB']/name"));
		assertEquals("css=.c", eval(doc, "//Element[@name='btnC']/css"));
		assertEquals("Unlink=all", eval(doc, "//Element[@name='btnD']/link"));
		assertEquals("e", eval(doc, "//Element[@name='btnE']/id"));
	}

	@Test
	public void prefixRules() throws Exception {
		// A bare prefix with no suffix, such as "btn", still maps to its type.
		Document doc = convert("\t\t<nonTxt value=\"n\"/>\n\t\t<btn value=\"b\"/>\n");
		assertEquals("Non-Editable Textbox", eval(doc, "//Element[@name='nonTxt']/@type"));
		assertEquals("Button", eval(doc, "//Element[@name='btn']/@type"));
	}

	@Test
	public void initLogWritesDebugLinesWithThePatternLayout() throws Exception {
		FormatXMLV2 xml = new FormatXMLV2();
		xml.initLog();
		// The nanoTime suffix makes the message unique, so a line from another run cannot satisfy
		// the match.
		String marker = dir.resolve("marker-" + System.nanoTime()).toString();
		xml.readXML(marker);
		// The relative path resolves against the test process's working directory, not the
		// temporary folder.
		String log = Files.readString(Path.of("AutomatedXMLConverter.log"));
		// (?s) lets .* span lines, and the expected line reads date;level;(source
		// file:line);message.
		assertTrue(log.matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+;DEBUG;\\(FormatXMLV2\\.java:\\d+\\);"
				+ "Data received by XML Parser: " + Pattern.quote(marker) + "\n.*"));
	}

	@Test
	public void getLogFileNamesTheLogFileAfterInitLog() throws Exception {
		FormatXMLV2 xml = new FormatXMLV2();
		xml.initLog();
		assertEquals("AutomatedXMLConverter.log", xml.getLogFile());
	}
}
