/*
 * End-to-end tests that run CMISConnection.main on a temporary uuid file, wait for its worker
 * threads, then read the target repository back through a second CMIS session and compare each
 * copy with its original in the source. runImport writes the file, clears the static
 * CMISConnection.data, calls main and joins the threads named T1 to T8, then locates the import
 * folder by the name held in CMISConnection.culImportHomeFolder. Each worker's copies are expected
 * in its own T<n>000 folder under that import folder. The log file named by Config.LOG_FILE is
 * then checked for SUCCESS and ERROR lines.
 */
package cz.zallavia.importcul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.zallavia.importcul.beans.CULCMISServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.alfresco.cmis.client.AlfrescoDocument;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs CMISConnection.main against the Alfresco stand-in (test.sh starts it) and reads the target back. */
public class ImportTest {
	/**
	 * One account serves both the source and the target arguments of main and both sessions.
	 */
	static final String USER = "USERNAME_PLACEHOLDER", PASSWORD = "PASSWORD_PLACEHOLDER", URL = "http://localhost:8080";
	static final String A = "5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e01", B = "5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e02",
			C = "5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e03", D = "5b1f0c3e-8d2a-4c61-9f0e-1a2b3c4d5e04";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The two sessions reach different endpoints on the same server, one read as the source
	 * repository and one as the target.
	 */
	final Session source = session(URL + "/alfresco/service/cmis");
	final Session target = session(URL + "/alfresco/api/-default-/public/cmis/versions/1.0/atom");

	@Test
	public void twoWorkersCopyAlternateLinesWithContentAspectsAndProperties() throws Exception {
		// After the header, lines go to the two workers in turn. Worker 1 gets A, unknown-uuid and
		// C; worker 2 gets the blank line and B. So only A and C land in T1000 and B in T2000. The
		// quotes, and the space after A, must be stripped for A to copy.
		Folder imported = runImport("uuid\n\"" + A + " \"\n\nunknown-uuid\n\"" + B + "\"\n\"" + C + "\"\n", "2");

		assertEquals(Set.of("T1000", "T2000"), children(imported).keySet());
		Map<String, CmisObject> t1 = children((Folder) children(imported).get("T1000"));
		Map<String, CmisObject> t2 = children((Folder) children(imported).get("T2000"));
		assertEquals(Set.of(name(A), name(C)), t1.keySet());
		assertEquals(Set.of(name(B)), t2.keySet());

		List<String> log = Files.readAllLines(Paths.get(Config.LOG_FILE));
		for (String uuid : new String[] { A, B, C }) {
			AlfrescoDocument orig = (AlfrescoDocument) source.getObject("workspace://CULStore/" + uuid);
			AlfrescoDocument copy = (AlfrescoDocument) (t1.containsKey(orig.getName()) ? t1 : t2).get(orig.getName());
			// Every copy must have this type, whatever the original's type.
			assertEquals("D:cul:DigitalniDokument", copy.getType().getId());
			assertEquals(content(orig), content(copy));
			// The expected aspects are the original's cul and dcm aspects plus P:dcm:imported; any
			// other aspect must not be copied.
			Set<String> aspects = aspectIds(orig).stream().filter(a -> a.matches("P:(cul|dcm):.*")).collect(Collectors.toSet());
			aspects.add("P:dcm:imported");
			assertEquals(aspects, aspectIds(copy));
			for (Property<?> property : orig.getProperties()) {
				// Only cul and dcm properties are compared, with the property id as the failure
				// message.
				if (property.getId().matches("(cul|dcm):.*")) {
					assertEquals(property.getId(), plain(property.getValue()), plain(copy.getPropertyValue(property.getId())));
				}
			}
			// The dcm:imported properties must record the original's creator, object id and
			// creation date.
			assertEquals(orig.getCreatedBy(), copy.getPropertyValue("dcm:imported.creator"));
			assertEquals(orig.getId(), copy.getPropertyValue("dcm:imported.guid"));
			assertEquals(plain(orig.getCreationDate()), plain(copy.getPropertyValue("dcm:imported.create")));
			// Each success line pairs the source nodeRef with the id of its copy.
			assertTrue(log.stream().anyMatch(l -> l.endsWith("SUCCESS: import nodeRef: workspace://CULStore/" + uuid
					+ " presunut pod nodeRef: " + copy.getId())));
		}
		// The unknown uuid and the blank line, whose nodeRef ends right after the store prefix,
		// must each log an ERROR.
		assertTrue(log.stream().anyMatch(l -> l.endsWith("ERROR: Chyba pri importu nodeRef: workspace://CULStore/unknown-uuid")));
		assertTrue(log.stream().anyMatch(l -> l.endsWith("ERROR: Chyba pri importu nodeRef: workspace://CULStore/")));
	}

	@Test
	public void threadCountSplitsLinesAmongFourEightOrOneWorker() throws Exception {
		String lines = "uuid\n" + A + "\n" + B + "\n" + C + "\n" + D + "\n";
		Map<String, Set<String>> four = copiesByFolder(runImport(lines, "4"));
		// With four workers and four lines, each worker copies exactly one line, in order.
		assertEquals(Map.of("T1000", Set.of(name(A)), "T2000", Set.of(name(B)), "T3000", Set.of(name(C)),
				"T4000", Set.of(name(D))), four);
		Map<String, Set<String>> eight = copiesByFolder(runImport(lines, "8"));
		// With eight workers the same four folders hold the same copies, and the other four
		// folders exist but stay empty.
		assertEquals(four, eight.entrySet().stream().filter(e -> !e.getValue().isEmpty())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		assertEquals(Set.of("T5000", "T6000", "T7000", "T8000"), eight.entrySet().stream()
				.filter(e -> e.getValue().isEmpty()).map(Map.Entry::getKey).collect(Collectors.toSet()));
		// Without the eighth argument a single worker, T1000, copies every line.
		assertEquals(Map.of("T1000", Set.of(name(A), name(B), name(C), name(D))), copiesByFolder(runImport(lines, null)));
	}

	/** Runs main on a uuid file and waits for its workers; returns the new import folder, found from the root. */
	private Folder runImport(String lines, String threadCount) throws Exception {
		File uuids = tmp.newFile();
		Files.write(uuids.toPath(), lines.getBytes(StandardCharsets.UTF_8));
		// data is static, so it is emptied before each run made in the same JVM.
		CMISConnection.data.clear();
		String[] args = { USER, PASSWORD, URL, USER, PASSWORD, URL, uuids.getPath(), threadCount };
		// A null thread count drops the eighth argument, leaving main the seven it requires.
		CMISConnection.main(threadCount == null ? Arrays.copyOf(args, 7) : args);
		// The copies are made by threads named T1 to T8; joining each live one lets the target be
		// read only after all copying ends.
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			if (worker.getName().matches("T[1-8]")) {
				worker.join();
			}
		}
		// The import folder is found by name under CUL-MAIN/CUL-DATA from the root, and it must be
		// the very folder recorded in culImportHomeFolder.
		Folder culData = (Folder) children((Folder) children(target.getRootFolder()).get("CUL-MAIN")).get("CUL-DATA");
		Folder imported = (Folder) children(culData).get(CMISConnection.culImportHomeFolder.getName());
		assertTrue(imported.getName().matches("CUL-IMPORT_\\d+"));
		assertEquals(CMISConnection.culImportHomeFolder.getId(), imported.getId());
		return imported;
	}

	/**
	 * Maps each worker folder name to the names of its children. The TreeMap keeps folders sorted,
	 * and Map.equals compares entries only, so it still equals Map.of results.
	 */
	private static Map<String, Set<String>> copiesByFolder(Folder imported) {
		Map<String, Set<String>> copies = new TreeMap<>();
		children(imported).forEach((name, folder) -> copies.put(name, children((Folder) folder).keySet()));
		return copies;
	}

	private String name(String uuid) {
		return source.getObject("workspace://CULStore/" + uuid).getName();
	}

	/**
	 * Children are keyed by name; if two share a name, the one listed later wins.
	 */
	private static Map<String, CmisObject> children(Folder folder) {
		Map<String, CmisObject> byName = new HashMap<>();
		for (CmisObject child : folder.getChildren()) {
			byName.put(child.getName(), child);
		}
		return byName;
	}

	private static Set<String> aspectIds(AlfrescoDocument doc) {
		return doc.getAspects().stream().map(ObjectType::getId).collect(Collectors.toSet());
	}

	private static String content(AlfrescoDocument doc) throws Exception {
		return new String(doc.getContentStream().getStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Calendars are reduced to epoch milliseconds, because Calendar.equals also compares time zone
	 * and other settings, so equal instants could still differ.
	 */
	private static Object plain(Object value) {
		return value instanceof Calendar ? ((Calendar) value).getTimeInMillis() : value;
	}

	/**
	 * Opens a session with the shared account on the given URL through
	 * CMISConnection.getRepository.
	 */
	private static Session session(String url) {
		CULCMISServer server = new CULCMISServer();
		server.setUserName(USER);
		server.setPassword(PASSWORD);
		server.setUrl(url);
		return CMISConnection.getRepository(server).createSession();
	}
}
