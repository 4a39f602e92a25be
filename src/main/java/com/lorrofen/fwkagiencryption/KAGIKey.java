package com.lorrofen.fwkagiencryption;

import java.math.BigInteger;

/**
 * <p>Title: KAGIKey</p>
 * <p>Description: This class stores the necessary key and modulus items which
 * are used in encryption schemes such as KAGI Encryption and
 * KAGI Authentication.</p>
 * <p>This class simply wraps around the key and modulus.  The key and modulus
 * are parsed into BigInteger form from Strings in a given radix (hexadecimal
 * by default); any value which cannot be parsed as a BigInteger will throw an
 * {@link IllegalArgumentException IllegalArgumentException}.
 *
 * <p>These key and modulus values are used in the encoding and decoding
 * process.  It is done as such:</p>
 * <p>result = input ^ key (mod modulus)</p>
 *
 * @see KAGIEncryption
 * @see KAGIAuthentication
 * @see java.math.BigInteger
 */
public class KAGIKey {

    private BigInteger key;     // the key this object will be using
    private BigInteger modulus; // the modulus this object will be using

    /**
     * The default radix to process the key and modulus items from.  These
     * items are always assumed to be in hexadecimal format (at least by
     * default).
     */
    private static final int _DEFAULT_RADIX = 16;

    /**
     * Constructor which sets this object's key and modulus values from the
     * String values passed into this method.  Simply calls into
     * the {@link #KAGIKey(String, int, String, int) overloaded}
     * constructor with _DEFAULT_RADIX for both values.  Throws an
     * IllegalArgumentException if either the keyString or modulusString is
     * not valid.
     *
     * @param keyString the key this KAGIKey object will need to store
     * @param modulusString the modulus this KAGIKey object will need to store
     * for use in any potential encryption problem.
     */
    public KAGIKey(String keyString, String modulusString) {
        this(keyString, _DEFAULT_RADIX, modulusString, _DEFAULT_RADIX);
    }

    /**
     * Constructor for the KAGIKey with explicit radixes.  This simply sets
     * this object's key and modulus to the input key and modulus values.  If
     * either key or modulus cannot be converted into a BigInteger, throws an
     * IllegalArgumentException.
     *
     * @param     keyString the key this KAGIKey object will need to store
     * @param keyRadix the radix of the key value that wil be submitted in
     * the form of a String and have to be parsed into a BigInteger
     * @param modulusString the modulus this KAGIKey object will need to store
     * for use in any potential encryption problem.
     * @param modulusRadix the radix of the modulus value that wil be submitted
     * in the form of a String and have to be parsed into a BigInteger
     * @throws IllegalArgumentException is thrown if either the key or modulus
     * cannot be easily converted to BigIntegers for this key to store.
     */
    public KAGIKey(
        String keyString,
        int keyRadix,
        String modulusString,
        int modulusRadix
    ) {
        try {
            this.key = new BigInteger(keyString, keyRadix);
            this.modulus = new BigInteger(modulusString, modulusRadix);
        } catch(NumberFormatException errorNumberFormatException) {
            throw new IllegalArgumentException(
                "Illegal value supplied to KAGIKey constructor:" +
                "\nKey String: " + keyString + "\nKey String Radix: " +
                keyRadix + "\nModulus String: " + modulusString +
                "\nModulus String Radix: " + modulusRadix
            );
        }
    }

    /* ************************************************************************
     *   Encryption and Decryption Methods
     * ************************************************************************/

    /**
     * Gets the key that this object is storing for encryption or decryption
     * purposes.
     *
     * @return BigInteger the key value which this object wraps.
     */
    public BigInteger getKey() {
        return key;
    }

    /**
     * Gives the calling method this object's modulus value, which is
     * used in encryption.
     *
     * @return BigInteger the modulus value this object is holding to
     * in order to help in the encryption and decryption
     * process.
     */
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * Gives the length of this key written in the given radix.  If the length
     * in base 16 is needed, KAGIKey.keyLength() can be used.
     *
     * @param radix the radix value the key is written in
     * @return int the number of digits of this key value in that radix.
     * @see #keyLength()
     */
    public int keyLength(int radix) {
        return getKey().toString(radix).length();
    }

    /**
     * Gives the length of this key in base 16 (standard radix for KAGI
     * Encryption).
     *
     * @return int the number of hex digits of this key value.
     * @see #keyLength(int)
     */
    public int keyLength() {
        return keyLength(_DEFAULT_RADIX);
    }

    /**
     * Gives the length of this modulus written in the given radix.  If the
     * length in base 16 is needed, KAGIKey.modulusLength() can be used.
     *
     * @param radix the radix value the modulus is written in
     * @return int the number of digits of this modulus value in that radix.
     * @see #modulusLength()
     */
    public int modulusLength(int radix) {
        return getModulus().toString(radix).length();
    }

    /**
     * Gives the length of this modulus in base 16 (standard radix for KAGI
     * Encryption).
     *
     * @return int the number of hex digits of this modulus value.
     * @see #modulusLength(int)
     */
    public int modulusLength() {
        return modulusLength(_DEFAULT_RADIX);
    }

}
