package com.lorrofen.fwkagiencryption;

import java.math.BigInteger;

/**
 * <p>Description: This class implements an RSA-style encryption of text
 * with the key and modulus of a KAGIKey.</p>
 *
 * <p>Encryption is carried out in the following steps:</p>
 * <ol>
 * <li>Unless high-value Unicode is allowed, characters outside the range
 * 0 to 128 are replaced by an asterisk ('*').</li>
 * <li>The characters are represented in hex code, 2 hex digits per character
 * (4 digits when high-value Unicode is allowed).</li>
 * <li>The hex code is split into blocks two digits shorter than the hex
 * length of the modulus.  Each block is prefixed with a most significant
 * "1", so that leading zeros are not lost.</li>
 * <li>Each block is raised to the power of the key modulo the modulus and
 * left-padded with zeros to one digit more than the hex length of the
 * modulus.</li>
 * </ol>
 * <p>Decryption reverses these steps.</p>
 *
 * @see KAGIKey
 */
public class KAGIEncryption {
    private KAGIKey _kagiKey;
    private int plainBlockLength;   // length of blocks to encode
    private int cipherBlockLength;   // length of blocks after encoding

    // these 2 constants are used for determining which characters get
    // accepted by KAGI Encryption and which get replaced by the replacement
    // character.
    private static int _ASCII_LOWER_BOUND = 0;
    private static int _ASCII_UPPER_BOUND = 128;
    private static int _REPLACEMENT_CHAR = 42;

    /**
     * Constructor for the KAGIEncryption class.  Stores the key and derives
     * the block lengths from the hex length of its modulus.
     *
     * @param kagiKey the KAGIKey this object will be using for the key
     * and modulus of the security process.
     * @see KAGIKey
     */
    public KAGIEncryption(KAGIKey kagiKey) {
        if (kagiKey == null) {
            throw new IllegalArgumentException(
                "null KAGIKey argument supplied to KAGIEncryption constructor."
            );
        }
        _kagiKey = kagiKey;
        plainBlockLength = kagiKey.modulusLength(16) - 2;
        cipherBlockLength = kagiKey.modulusLength(16) + 1;
    }

    /**
     * This method allows users to code text according to FW KAGI Encryption.
     *
     * @param plainText the cleartext string that will send to this method for
     * use.
     * @param fromPluginServer true if characters outside the ASCII range
     * should be kept (encoded as 4 hex digits each); false to encode 2 hex
     * digits per character and replace other characters.
     * @return encodedString the String which is the encoded version of the
     * input cleartext.
     */
    public String encode(String plainText, boolean fromPluginServer) {
        // step 1: Convert the clear-text to hex-code
        String hexCode = hexEncode(plainText, fromPluginServer);

        // step 2: RSA-encrypt the hex-code
        String cipherText = encodeHexString(hexCode);

        return cipherText;
    }

    /**
     * This method allows users to decode text which was FW KAGI Encrypted
     * according to this object's key and modulus.
     *
     * @param cipherText the String to be decoded according to FW KAGI Encryption
     * rules.
     * @param fromPluginServer true if the decoded hex code uses 4 hex digits
     * per character and high-value characters are kept.
     * @return String the decoded clear text
     */
    public String decode(String cipherText, boolean fromPluginServer) {
        // step 1: RSA-decrypt the hex-code
        String decodedHex = decodeHexString(cipherText);

        // step 2: Convert the decoded hex-code to clear-text
        String plainText = hexDecode(decodedHex, fromPluginServer);

        return plainText;
    }

    /**
     * This method takes a block of clear text in hex string form and encodes
     * it using this object's key and modulus value.
     *
     * @param hexString the hex representation of the text which needs to be
     * encoded.
     * @return String the RSA-encrypted version of the input hex String
     */
    private String hexBlockEncode(String hexString) {
        // step 0: prefix the block with a most significant "1"
        StringBuffer encodeString = new StringBuffer("1");
        encodeString.append(hexString);

        // step 1: RSA-encrypt the hex-code
        String encodedString = operate(encodeString.toString());

        // step 2: left-pad the cipher block with zeros to the block length
        StringBuffer outputString = new StringBuffer();
        for (int i = 0; i < (cipherBlockLength - encodedString.length()); i++) {
            outputString.append("0");
        }
        outputString.append(encodedString);

        return outputString.toString();
    }

    /**
     * This method takes a block of encrypted text from an RSA-encrypted
     * message and decrypts it, removing the prefix that was added in
     * the encryption phase.
     *
     * @param cipherString the String to be decoded from Hex-code
     * @return resultString the resulting String after all RSA-decryption has
     * been completed.  If there is a problem decoding the String, this
     * method returns an empty String.
     */
    private String hexBlockDecode(String cipherString) {
        int sigPoint = 0;
        while (cipherString.charAt(sigPoint) == '0' &&
               sigPoint < cipherString.length() - 1) {
            sigPoint++;
        }
        // step 0: skip the leading zeros of the block
        String encodeString = cipherString.substring(sigPoint, cipherString.length());

        // step 1: RSA-decrypt the hex-code
        String decryptedHex = operate(encodeString);

        // step 2: remove the coding string that prefixed the data
        String resultString = new String();
        if (decryptedHex != null && decryptedHex.length() > 0) {
            resultString = decryptedHex.substring(1, decryptedHex.length());
        }

        return resultString;
    }

    /**
     * This is used to encrypt a string which is in hex-code format.  The
     * method breaks the hex String into blocks and then calls the
     * hexBlockEncode() method to encrypt each of these individual blocks.
     *
     * @param hexString the hex string which should be encrypted by this method
     * @return String the encoded String which is the result of this operation.
     */
    private String encodeHexString(String hexString) {
        StringBuffer encryptedString = new StringBuffer();
        String section;
        String stringToEncrypt = hexString;
        while (stringToEncrypt.length() > 0) {
            if (stringToEncrypt.length() > plainBlockLength) {
                section = stringToEncrypt.substring(0, plainBlockLength);
                stringToEncrypt = stringToEncrypt.substring(
                    plainBlockLength, stringToEncrypt.length());
            } else {
                section = stringToEncrypt;
                stringToEncrypt = new String("");
            }
            encryptedString.append(hexBlockEncode(section));
        }

        return encryptedString.toString();
    }

    /**
     * This method decrypts a string that was previously RSA-encoded
     * into hex-code.
     *
     * @param cipherString the cipher string which needs to be decoded
     * @return String the hex-code interpretation of the decoded cipher string.
     * Blocks which cannot be decoded contribute nothing to the result.
     */
    private String decodeHexString(String cipherString) {
        StringBuffer decryptedString = new StringBuffer();
        String section;

        String stringToDecrypt = cipherString;

        while (stringToDecrypt.length() > 0) {
            if (stringToDecrypt.length() > cipherBlockLength) {
                section = stringToDecrypt.substring(0, cipherBlockLength);
                stringToDecrypt = stringToDecrypt.substring(
                    cipherBlockLength, stringToDecrypt.length());
            } else {
                section = stringToDecrypt;
                stringToDecrypt = new String("");
            }
            decryptedString.append(hexBlockDecode(section));
        }

        return decryptedString.toString();
    }

    /**
     * This method takes in a hex-code String and performs the RSA
     * operation on it with the key and modulus passed into this object on
     * creation.  If the input is not a valid hex number the result of this
     * operation is null.
     *
     * @param hexString the hex-code string which this method is expected to
     * operate on according to the key and modulus values.
     * @return String the result of the operation in hex.  If the input cannot
     * be parsed, this method returns null.
     */
    private String operate(String hexString) {
        BigInteger hexValue;
        try {
            hexValue = new BigInteger(hexString, 16);
        } catch (NumberFormatException errorNumberFormatException) {
            return null;
        }

        return hexValue.modPow(
            _kagiKey.getKey(),
            _kagiKey.getModulus()
        ).toString(16);
    }

    /**
     * This method allows the end-user to see if the input String is hex
     * encoded.  Strictly speaking, this method should not be used as the final
     * method of determination of whether or a not a string is hex-encoded.
     * The BigInteger constructor throws an exception if it finds
     * that the input String is not in fact hex encoded, so that should
     * always be used in final determination of this type of String.
     *
     * @param input the String the user wants to ask this program about.
     * @return boolean indicating whether or not the String is hex encoded
     */
    public static boolean isHexString(String input) {
        if (input == null) { return false; }
        int strLength = input.length();
        if (strLength == 0) { return false; }
        String ACCEPTABLE_CHARS = "abcfdefABCDEF0123456789";

        for (int i = 0; i < strLength; i++) {
            char nextCharacter = input.charAt(i);
            if (ACCEPTABLE_CHARS.indexOf(nextCharacter) < 0) {
                return false;
            }
        }
        return true;
    }

    /* ************************************************************************
     *    Clear text String methods
     * ************************************************************************/

    /**
     * This method decodes a string which is in UNICODE hex format (ASCII is
     * defined as a subset of UNICODE) and returns to the calling method the
     * String which is represented by the hex code.
     *
     * @param hexString the String value which needs to be UNICODE decoded by
     * this method.
     * @param fromPluginServer true if each character is represented by 4 hex
     * digits and high-value characters are kept; false for 2 hex digits with
     * replacement of characters outside the ASCII range.
     * @return String the String represented by the hex code.  If there was a
     * problem with the length of the hex-encoded String, the return value will
     * be ''.
     */
    public static String hexDecode(
        String hexString,
        boolean fromPluginServer
    ) {
        int segment = 2;
        if (fromPluginServer) { segment = 4; }
        StringBuffer plainTextBuffer = new StringBuffer();

        if (hexString.length() % segment != 0) {
            System.out.println(
                "bad string length for argument of KAGIEncryption.hexDecode()"
            );
            System.out.println("    --will return an empty String.");
            return "";
        }

        for (int i = 0; i < hexString.length(); i += segment) {
            String nextItem = hexString.substring(i, i + segment);
            int nextCharAsInt = hexToBaseTen(nextItem, fromPluginServer);
            if (nextCharAsInt == -1) { continue; }
            char characterValue = (char)nextCharAsInt;
            plainTextBuffer.append(characterValue);
        }

        return plainTextBuffer.toString();
    }

    /**
     * This method converts a String of cleartext into a UNICODE hex encoded
     * String.  Unless high-value characters are allowed, characters outside
     * the ASCII range are replaced with the asterisk ('*') character.
     *
     * @param plainString the String value which needs to be UNICODE encoded
     * into hex-code.
     * @param fromPluginServer true to encode each character as 4 hex digits
     * and keep high-value characters; false for 2 hex digits with
     * replacement of characters outside the ASCII range.
     * @return String the hex String representing the plainString input
     */
    public static String hexEncode(
        String plainString,
        boolean fromPluginServer
    ) {
        StringBuffer encodedHexBuffer = new StringBuffer();

        // iterate through each character
        for (int i = 0; i < plainString.length(); i++) {
            int nextCharAsInt = (int)plainString.charAt(i);
            encodedHexBuffer.append(baseTenToHex(
                nextCharAsInt,
                fromPluginServer
            ));
        }

        return encodedHexBuffer.toString();
    }

    /**
     * This method takes a String value of hex code and returns the base
     * ten representation for that hex code.  Unless high-value characters are
     * allowed, values outside the ASCII range are replaced by the replacement
     * character.
     *
     * @param hexString the hex-encoded String that this method will be
     * converting to its base ten value.
     * @return int the integer value for which this hex code String represents.
     * If there is a problem with the hexString input, this method will return
     * a -1 as an error code.
     */
    private static int hexToBaseTen(
        String hexString,
        boolean fromPluginServer
    ) {
        try {
            while (hexString.charAt(0) == '0' && hexString.length() > 1) {
                hexString = hexString.substring(1, hexString.length());
            }
            int baseTenInt = Integer.parseInt(hexString, 16);
            return standardizeChar(baseTenInt, fromPluginServer);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * This method converts an integer value representing a character to an
     * upper case hex String.  Unless high-value characters are allowed, a
     * character outside the ASCII range is replaced by the replacement
     * character ('*') first.
     *
     * @param charValue the character's integer value which needs to be added to
     * the hex buffer
     * @param fromPluginServer true to pad the result to 4 hex digits and keep
     * high-value characters; false to pad to 2 hex digits.
     * @return String the String representation of this character's hex code.
     */
    private static String baseTenToHex(
        int charValue,
        boolean fromPluginServer
    ) {
        // step 0: set the segment size
        int segment = 2;
        if (fromPluginServer) { segment = 4; }

        // step 1: replace the character if it is outside the allowed range
        charValue = standardizeChar(charValue, fromPluginServer);

        // step 2: Change to hex String
        String characterValue =
            new String(Integer.toHexString(charValue).toUpperCase());

        // step 3: prefix string with 0s if needed
        while (characterValue.length() < segment) {
            characterValue = "0" + characterValue;
        }

        return characterValue;
    }

    private static int standardizeChar(
        int charValue,
        boolean fromPluginServer
    ) {
        if (
            !fromPluginServer &&
            (charValue < _ASCII_LOWER_BOUND || charValue > _ASCII_UPPER_BOUND)
        ) {
            return _REPLACEMENT_CHAR;
        } else {
            return charValue;
        }
    }

}
