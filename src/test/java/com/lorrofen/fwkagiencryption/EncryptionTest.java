/*
 * Builds an RSA pair from two fixed factors and checks several behaviours with it. KAGIEncryption
 * must turn text back into the same text between the private and public key, and its hex helpers
 * and argument checks must behave. KAGIAuthentication must sign content and hand it back only when
 * it is unchanged and checked with the matching key. KARTResourceAccess must read plain and signed
 * text resources from a bundle folder built in a temporary directory. Every test shares the two
 * KAGIKey constants, each given as a hex exponent and a hex modulus.
 */
package com.lorrofen.fwkagiencryption;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSBundle;
import com.lorrofen.kagiregistrationmodule.KARTResourceAccess;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KAGIEncryption, KAGIKey, KAGIAuthentication and KARTResourceAccess with a key pair of the test's own small RSA numbers. */
class EncryptionTest {

	static final BigInteger P = new BigInteger("4294967291"), Q = new BigInteger("4294967197");
	static final BigInteger N = P.multiply(Q), E = BigInteger.valueOf(17);
	/**
	 * D is E's inverse modulo (P−1)(Q−1), so raising to E and then to D, or the other way round,
	 * gives the number back; that is why text encoded with PRIVATE decodes with PUBLIC.
	 */
	static final BigInteger D = E.modInverse(P.subtract(BigInteger.ONE).multiply(Q.subtract(BigInteger.ONE)));
	static final KAGIKey PUBLIC = new KAGIKey(E.toString(16), N.toString(16));
	static final KAGIKey PRIVATE = new KAGIKey(D.toString(16), N.toString(16));

	@Test
	void encodeThenDecodeGivesTheTextBack() {
		String text = "A text longer than one block of the modulus, with <tags> & marks: 0123456789.";
		String cipher = new KAGIEncryption(PRIVATE).encode(text, false);
		// The cipher must be longer than twice the modulus's hex digit count plus one, which a
		// text fitting a single block would not reach.
		assertTrue(cipher.length() > 2 * (N.toString(16).length() + 1));
		assertTrue(KAGIEncryption.isHexString(cipher));
		assertEquals(text, new KAGIEncryption(PUBLIC).decode(cipher, false));
		// With the flag true, characters beyond one byte, such as ü and €, survive the round trip.
		assertEquals("Grüße €", new KAGIEncryption(PUBLIC).decode(new KAGIEncryption(PRIVATE).encode("Grüße €", true), true));
	}

	@Test
	void withoutPluginServerCharactersAbove128BecomeStars() {
		assertEquals("Gr*\u0080e", new KAGIEncryption(PUBLIC).decode(new KAGIEncryption(PRIVATE).encode("Grü\u0080e", false), false));
		// One hex pair per character; the third pair, 2A, is the star that took the place of ü.
		assertEquals("47722A", KAGIEncryption.hexEncode("Grü", false));
	}

	@Test
	void hexEncodingAndItsChecks() {
		// With the flag true each character takes four hex digits, e.g. € as 20AC.
		assertEquals("0041006200FC20AC", KAGIEncryption.hexEncode("Abü€", true));
		assertEquals("Abü€", KAGIEncryption.hexDecode("0041006200FC20AC", true));
		assertEquals("Ab", KAGIEncryption.hexDecode("4162", false));
		// An odd number of hex digits decodes to the empty string, not to a partial "A".
		assertEquals("", KAGIEncryption.hexDecode("416", false));
		assertTrue(KAGIEncryption.isHexString("09afAF"));
		assertFalse(KAGIEncryption.isHexString("09ag"));
		// Empty and null input both count as not hex.
		assertFalse(KAGIEncryption.isHexString(""));
		assertFalse(KAGIEncryption.isHexString(null));
	}

	@Test
	void aKeyOrModulusThatIsNotHexIsRefused() {
		// Exponent and modulus are both checked for hex digits at construction, and a null key is
		// refused by KAGIEncryption and KAGIAuthentication alike.
		assertThrows(IllegalArgumentException.class, () -> new KAGIKey("1G", "FF"));
		assertThrows(IllegalArgumentException.class, () -> new KAGIKey("11", "xyz"));
		assertThrows(IllegalArgumentException.class, () -> new KAGIEncryption(null));
		assertThrows(IllegalArgumentException.class, () -> new KAGIAuthentication(null));
	}

	@Test
	void authenticContentComesBackOnlyUnchangedAndWithTheMatchingKey() {
		String signed = new KAGIAuthentication(PRIVATE).generateAuthenticOutput("<languages version=\"1.0\"/>");
		// The signature sits in the auth attribute of a content element wrapped around the text.
		assertTrue(signed.startsWith("<content auth=\""));
		KAGIAuthentication check = new KAGIAuthentication(PUBLIC);
		assertEquals("<languages version=\"1.0\"/>", check.getAuthenticContent(signed));
		// Changing one character of the wrapped content makes the check give null rather than
		// throw.
		assertNull(check.getAuthenticContent(signed.replace("1.0", "2.0")));
		BigInteger otherN = new BigInteger("4294967231").multiply(Q);
		// Hex 11 is the same exponent 17, but the modulus has a different first factor, so the
		// signature does not verify.
		assertNull(new KAGIAuthentication(new KAGIKey("11", otherN.toString(16))).getAuthenticContent(signed));
		// Text without the content wrapper, and null, both give null.
		assertNull(check.getAuthenticContent("<languages version=\"1.0\"/>"));
		assertNull(check.getAuthenticContent(null));
	}

	@Test
	void resourcesAreReadAsTextAndSignedOnesChecked(@TempDir Path bundle) throws Exception {
		Path resources = Files.createDirectories(bundle.resolve("Contents/Resources"));
		Files.write(resources.resolve("Plain.txt"), "Grüße".getBytes(StandardCharsets.UTF_8));
		Files.write(resources.resolve("Blank.txt"), "  \n".getBytes(StandardCharsets.UTF_8));
		// The signed resource is stored as the whole wrapped output, UTF-8 encoded.
		Files.write(resources.resolve("Signed.txt"), new KAGIAuthentication(PRIVATE).generateAuthenticOutput("Grüße")
				.getBytes(StandardCharsets.UTF_8));
		// Resources are looked up under Contents/Resources by name without the .txt extension and
		// read as UTF-8.
		KARTResourceAccess access = new KARTResourceAccess(NSBundle.bundleWithPath(bundle.toString()), PUBLIC);
		assertEquals("Grüße", access.getTextResource("Plain"));
		assertNull(access.getTextResource("Missing"));
		assertEquals("Grüße", access.getSignedTextResource("Signed"));
		// A file without a valid wrapper, including one holding only whitespace, gives null from
		// the signed lookup.
		assertNull(access.getSignedTextResource("Plain"));
		assertNull(access.getSignedTextResource("Blank"));
		KARTResourceAccess unkeyed = new KARTResourceAccess(NSBundle.bundleWithPath(bundle.toString()), null);
		// A null key is accepted at construction; only asking for a signed resource then throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> unkeyed.getSignedTextResource("Signed"));
		assertThrows(IllegalArgumentException.class, () -> new KARTResourceAccess(null, PUBLIC));
	}
}
