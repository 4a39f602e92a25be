package com.lorrofen.fwkagiencryption;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * This class allows generating content which can later be checked for
 * authenticity.
 *
 * <p>The MD5 hash of the content is padded with random characters, wrapped in
 * a hash tag and encrypted with KAGIEncryption.  The result is put into the
 * auth attribute of a single line of the following form:<br><br>
 * '&lt;content auth="aValue"&gt;someOutputText&lt;/content&gt;'</p>
 *
 * <p>This content can be unpacked again to make sure that the content has
 * not been faked.</p>
 *
 * @see KAGIEncryption
 * @see KAGIKey
 */
public class KAGIAuthentication {
    private static final String _DIGEST_ALGORITHM = "MD5";
    private static final String _AUTHENTICATION_TAG = "auth";
    private static final String _CONTENT_TAG = "content";
    private static final String _HASH_TAG = "hash";
    private static final int _PADDED_HASH_LENGTH = 100;
    private static final SecureRandom _RANDOM = new SecureRandom();
    private KAGIEncryption _encryption;
    private MessageDigest _messageDigest;

    /**
     * Constructor for the KAGIAuthentication object.  Creates the encryption
     * object from the key argument.  Throws an IllegalArgumentException if the
     * key argument is null.
     *
     * @param kagiKey the KAGIKey that will be this object's basis of encryption.
     */
    public KAGIAuthentication(KAGIKey kagiKey) {
        if (kagiKey == null) {
            throw new IllegalArgumentException(
                "null KAGIKey argument supplied to KAGIAuthentication" +
                " constructor."
            );
        }
        _encryption = new KAGIEncryption(kagiKey);
    }

    /**
     * Main execution method for the KAGI Authentication object.
     *
     * @param content String value of the content which should be wrapped
     * into authentic output.
     * @return String the authentic output, or null if it could not be built.
     */
    public String generateAuthenticOutput(
        String content
    ) {
        // step 0: calculate the hash from the parameters
        String hash = calculateHash(content);

        // step 1: create the randomly distributed hash string that will be put
        // into the authentication code tag.
        String hashString = generateHashString(hash);

        if (content == null || hash == null || hashString == null) {
            return null;
        }

        // build up the final output, that should look like this:
        /* <content auth="13.34.39ab.939.38"> contentText here </content> */
        StringBuffer output = new StringBuffer();
        output.append("<" + _CONTENT_TAG.trim() + " ");
        output.append(_AUTHENTICATION_TAG.trim() + "=\"");
        output.append(hashString + "\">");
        output.append(content);
        output.append("</" + _CONTENT_TAG.trim() + ">");

        return output.toString();
    }

    public String getAuthenticContent(String fullString) {
        if (fullString == null) { return null; }

        String content = extractContent(fullString);
        String storedHash = getStoredHash(fullString);
        String currentHash = calculateHash(content);
        if (content == null || storedHash == null || currentHash == null) {
            return null;
        }
        if (storedHash.equals(currentHash)) {
            return content;
        } else {
            return null;
        }
    }

    private String calculateHash(String input) {
        try {
            byte[] inputBytes = input.getBytes("UTF-8");
            byte[] hashBytes = getMessageDigest().digest(inputBytes);
            return byteArrayToString(hashBytes);
        } catch (Exception ex) { return null; }
    }

    private String getStoredHash(String fullString) {
        String fullAuthValue = extractAuthenticationAttribute(fullString);
        String decryptedHash = decryptAuthenticationHash(fullAuthValue);
        return decryptedHash;
    }

    /**
     * Decrypts the hash which is contained in the authentication value of the
     * content string.  This includes extracting the hash value and seeing what
     * value was present in the hash tag.
     *
     * @param fullHashString the full authentication value which should be
     * decrypted.
     * @return String the decrypted hash value which was stored.  If there is
     * a problem decoding the hash value, the return value is null.
     */
    private String decryptAuthenticationHash(String fullHashString) {
        try {
            String encryptedHash = _encryption.decode(fullHashString, false);
            String hashOpeningTag =
                new String("<" + _HASH_TAG.trim() + ">");
            String hashClosingTag =
                new String("</" + _HASH_TAG.trim() + ">");
            int startHashIndex = encryptedHash.indexOf(hashOpeningTag)
                + hashOpeningTag.length();
            int endHashIndex = encryptedHash.lastIndexOf(hashClosingTag);
            return encryptedHash.substring(startHashIndex, endHashIndex);
        } catch (Exception ex) { return null; }
    }

    private String extractContent(String fullContentString) {
        try {
            String openingTag =
                new String("<" + _CONTENT_TAG.trim());
            String closingTag =
                new String("</" + _CONTENT_TAG.trim() + ">");
            if (fullContentString.indexOf(openingTag) < 0) {
                return null;
            }
            int openingLocation = fullContentString.indexOf(">");
            int closingLocation = fullContentString.lastIndexOf(closingTag);
            return fullContentString.substring(
                openingLocation + 1,
                closingLocation
            );
        } catch (Exception ex) { return null; }
    }

    private String extractAuthenticationAttribute(
        String fullContentString
    ) {
        try {
            String searchString =
                new String(_AUTHENTICATION_TAG.trim() + "=\"");
            int firstQuoteLocation = fullContentString.indexOf(searchString)
                + searchString.length();
            int secondQuoteLocation = fullContentString.indexOf(
                "\"",
                firstQuoteLocation + 1
            );
            return fullContentString.substring(
                firstQuoteLocation,
                secondQuoteLocation
            );
        } catch (Exception ex) { return null; }
    }

    /**
     * Generates a string containing authentic data that was passed in as a
     * parameter.  The data that was passed in by the user is padded before
     * and after to a set length by random characters.  The authentic data then
     * has tags put in front and back so that we can see where the authentic
     * data actually lies.
     *
     * <p>These tags are put into an XML string that has the following form:
     * <code>&lt;hash&gt;
     * authenticData&lt;/hash&gt;</code> where authenticData is the function
     * argument.</p>  The entire string is encrypted (see KAGIEncryption class
     * for more info).
     *
     * @param authenticData the input data for which this program will build an
     * encrypted hash string.
     * @return String the XML/encrypted string that allows the user to see
     * where the hash string lies.
     */
    private String generateHashString(String authenticData) {
        if (authenticData == null) { return null; }

        int charsLeft =
            _PADDED_HASH_LENGTH - authenticData.length();
        int charsBeforeValue = random(charsLeft);
        int charsAfterValue = charsLeft - charsBeforeValue;

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < charsBeforeValue; i++) {
            stringBuffer.append(randomChar());
        }

        String hashOpeningTag =
            new String("<" + _HASH_TAG.trim() + ">");
        String hashClosingTag =
            new String("</" + _HASH_TAG.trim() + ">");

        stringBuffer.append(hashOpeningTag);
        stringBuffer.append(authenticData);
        stringBuffer.append(hashClosingTag);

        for (int i = 0; i < charsAfterValue; i++) {
            stringBuffer.append(randomChar());
        }

        String plainString = stringBuffer.toString();

        return _encryption.encode(plainString, false);
    }

    /**
     * Gets the message digest for this object.  If the message digest has not
     * been instantiated yet, this method does so.  If this message digest has
     * been instantiated for this object in the past, this method
     * automatically resets it so that it is ready to be
     * used again.
     *
     * @return MessageDigest the object used to calculate hashes for this
     * object.  If the MessageDigest creation process fails for
     * any reason this method will return null.
     */
    private MessageDigest getMessageDigest() {
        if (_messageDigest == null) {
            try {
                _messageDigest = MessageDigest.getInstance(_DIGEST_ALGORITHM);
            } catch (Exception e) {
                return null;
            }
        }
        _messageDigest.reset();
        return _messageDigest;
    }

    /**
     * Returns a random value from zero up to, but not including, the
     * upperBound value passed into this function.
     *
     * @param upperBound the upper bound (exclusive) of the returned value.
     * This parameter <b>must</b> be greater than zero.
     * @return int the random value which this method generates.
     */
    private int random(int upperBound) {
        return _RANDOM.nextInt(upperBound);
    }

    /**
     * Returns a random character with a value from 0 to 126.
     *
     * @return char the random character gotten by this method
     */
    private char randomChar() {
        int randVal = random(127);
        return (char)randVal;
    }

    /**
     * This method converts the input byte array into a String output of byte
     * values.  The String value will simply be a list of the signed byte
     * values, each followed by a period (eg., '13.-107.2.84.').
     *
     * @param byteArray the byte array which will be converted to the String
     * it represents in byte format with dots between items.
     */
    private String byteArrayToString(byte[] byteArray) {
        StringBuffer outputBuffer = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            outputBuffer.append(String.valueOf(byteArray[i]) + ".");
        }
        return outputBuffer.toString();
    }

}
