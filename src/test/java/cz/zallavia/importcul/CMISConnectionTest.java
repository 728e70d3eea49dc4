/*
 * Unit checks on CMISConnection that need no server: the argument-count guard in main and the zero
 * padding of the names from getSepareFolderName.
 */
package cz.zallavia.importcul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CMISConnectionTest {

	@Test
	public void mainRefusesFewerThanSevenArgumentsWithItsUsage() {
		// Six arguments, one short of the seven required, must fail with the usage text.
		RuntimeException e = assertThrows(RuntimeException.class, () -> CMISConnection.main(
				new String[] { "u", "p", "http://localhost:8080", "u", "p", "http://localhost:8080" }));
		assertTrue(e.getMessage().contains("PARAMS: zdrojUser zrojPasswd zrojUrl cilUser cilPasswd cilUrl cestaKImportDatum"));
	}

	@Test
	public void separeFolderNameIsPaddedToThreeDigits() {
		assertEquals("007", CMISConnection.getSepareFolderName(7));
		assertEquals("042", CMISConnection.getSepareFolderName(42));
		// Numbers wider than three digits keep all their digits.
		assertEquals("1234", CMISConnection.getSepareFolderName(1234));
	}
}
