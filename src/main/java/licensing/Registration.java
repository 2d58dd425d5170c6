package licensing;

import app.common.lib.archive.ArchiveFile;
import app.common.lib.gui.ConnectionHandler;
import app.common.lib.gui.EditorDialog;
import app.common.lib.gui.RegisterModel;
import app.common.lib.gui.SignalPanel;
import app.common.lib.util.CompositeNode;
import app.common.lib.util.SlaveDetailTable;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *  This class contains the static methods used for program registration
 *  functions.  These functions fall into the following groups:
 *
 *    - Encoding and decoding of registration keys
 *    - Reading and writing of the registration files
 *    - Display of dialogs for registering the program, and managing registration
 */

public class Registration
{
    /*
     *  Radixes used when packing the key fields into a single number.
     */
    
    private static final int EXPONENT_BASE = 2;

    private static final BigInteger EXPONENT_BASE_BIG =
	BigInteger.valueOf(EXPONENT_BASE);

    private static final int TWO = 2;

    private static final BigInteger TWO_BIG =
	BigInteger.valueOf(TWO);

    private static final int TEN = 10;

    private static final BigInteger TEN_BIG =
	BigInteger.valueOf(TEN);

    private static final int TWENTY = 20;

    private static final BigInteger TWENTY_BIG =
	BigInteger.valueOf(TWENTY);

    private static final int TEN_ALT = 10;

    private static final BigInteger TEN_ALT_BIG =
	BigInteger.valueOf(TEN_ALT);

    private static final int THOUSAND = 1000;

    private static final BigInteger THOUSAND_BIG =
	BigInteger.valueOf(THOUSAND);

    private static final int MOD_16 = 65536;

    private static final BigInteger MOD_16_BIG =
	BigInteger.valueOf(MOD_16);

    private static final int TWENTY_THOUSAND = 20000;

    private static final BigInteger TWENTY_THOUSAND_BIG =
	BigInteger.valueOf(TWENTY_THOUSAND);

    private static final int FIVE_HUNDRED = 500;

    private static final BigInteger FIVE_HUNDRED_BIG =
	BigInteger.valueOf(FIVE_HUNDRED);

    private static final int TWO_ALT = 2;

    private static final BigInteger TWO_ALT_BIG =
	BigInteger.valueOf(TWO_ALT);

    private static final int PRIME_67 = 67;

    private static final BigInteger PRIME_67_BIG =
	BigInteger.valueOf(PRIME_67);

    private static final int PRIME_101 = 101;

    private static final BigInteger PRIME_101_BIG =
	BigInteger.valueOf(PRIME_101);

    /**
     *  The multiplier used in encoding of authentication keys.
     */

    private static final BigInteger MULTIPLIER
	= new BigInteger("13891176665706064842");

    /**
     *  The number of bits used in initializing the modulus.
     *  This must be the same for encoding and decoding.
     */

    private final static int MODULUS_BITS = 64;

    /**
     *  Amount taken away from 2 ^ MODULUS_BITS to yield
     *  the modulus.  This must be the same for encoding
     *  and decoding.
     */

    private final static int MODULUS_OFFSET = 59;

    /**
     *  Returns 2 ^ bits - offset.
     */

    private static BigInteger makeModulus (int bits, int offset)
    {
	BigInteger   off = BigInteger.valueOf(offset);
	BigInteger   base = BigInteger.valueOf(2);
	return (base.pow(bits)).subtract(off);
    }

    /**
     *  The modulus used in encoding of authentication keys.
     */

    private static final BigInteger MODULUS
	= makeModulus(MODULUS_BITS, MODULUS_OFFSET);

    /**
     *  The inverse of the multiplier for the modulus used in
     *  decoding of authentication keys.
     */

    private static final BigInteger MODULUS_INVERSE =
	MULTIPLIER.modInverse(MODULUS);

    /**
     *  Expiry-day value marking a full license.
     */

    public static final int FLAG_DEREGISTER_ONLY = 31;

    /**
     *  Expiry-day value marking a registration that has been removed
     *  from this machine for transfer.
     */

    public static final int FLAG_EVAL = 37;

    /**
     *  Expiry-day value marking an expired registration.
     */

    public static final int FLAG_FULL = 39;

    private static final int FLAG_SHIFT = 32;

    /**
     *  Time (in seconds) at which the current trial session started.
     */

    private static int startTime;

    /**
     *  Product identifier compared against when deciding whether the
     *  cached registration files are still valid.
     */

    private static int LAST_SEED = 0;

    /**
     *  Cached registration file.
     */

    private static File REG_FILE = null;

    /**
     *  Likewise for the legacy registration file.
     */

    private static File LEGACY_REG_FILE = null;

    /**
     *  Encodes a packed key as a decimal string.  The key is multiplied
     *  by 101, a time-derived offset below 101 is added, and the result
     *  is multiplied by MULTIPLIER modulo MODULUS.
     *
     *  Arguments:
     *	    BigInteger	    key		The key
     *
     *  The value returned is a character string suitable for presentation
     *  to human beings.
     */

    private static String encodeKey (BigInteger key)
    {
	BigInteger   inum = key.multiply (PRIME_101_BIG);
	inum = inum.add(BigInteger.valueOf(((int) (System.currentTimeMillis() / 1000 % 101))));
	inum = inum.multiply(MULTIPLIER);
	return inum.mod(MODULUS).toString();
    }

    /**
     *  Decodes a registration key so that the integer fields
     *  that compose the key can be determined.
     *
     *  Arguments
     *	    String	    codeString	The key
     *
     *  The value returned is the packed key, or zero if the string is
     *  not a number.
     */

    private static BigInteger decodeKey (String codeString)
    {
	try {
	    BigInteger   inum = new BigInteger(codeString);
	    inum = inum.multiply(MODULUS_INVERSE);
	    inum = inum.mod(MODULUS);
	    return inum.divide(PRIME_101_BIG);
	} catch (NumberFormatException e) {
	    return BigInteger.ZERO;
	}
    }

    /**
     *  Returns a simple CRC-16 checksum of a string.  This is used for
     *  validating fields of authentication keys.  The simple calculation
     *  is detailed below:
     *
     *  Algorithm:
     *
     *	crc = 0
     *	
     *	for each letter ch (a-z) in the lower-cased source string
     *	    crc = crc ^ ch
     *
     *	    for (i = 0; i < 8; ++ i)
     *	        if (crc & 1) != 0)
     *		    crc = (crc >> 1) ^ 0xA001
     *		else
     *		    crc = crc >> 1
     *
     *	crc mod 65536
     *
     *  Arguments:
     *	    String inputString		The string
     *
     *  The value returned is the checksum using ordinary Integer arithmetic.
     */

    private static int checksum (String inputString)
    {
	int	    crc = 0;
	inputString = inputString.toLowerCase();
	for (int i = 0; i < inputString.length(); ++ i)
	{
	    char    ch = inputString.charAt(i);
	    if ((ch >= 'a') && (ch <= 'z'))
	    {
		crc = crc ^ ch;
		for (int j = 0; j < 8; ++ j)
		    if ((crc & 0x1) != 0)
			crc = (crc >> 1) ^ 0xA001;
		    else
			crc = crc >> 1;
	    }
	}
	return crc % 65536;
    }

    /**
     *  Displays the error message used to indicate that the user's evaluation
     *  period for this program has expired.
     */

    private final static void showExpiredError (JDialog parent)
    {
	EditorDialog.showError (parent,
		    "Your evaluation period for\n"
		    + "this product has expired.",
		    "Error");
    }

    private final static synchronized File getRegFile (int seed)
    {
	if (seed != LAST_SEED) {
	    REG_FILE = LEGACY_REG_FILE = null;
	}
		    
	if (REG_FILE == null)
	{
	    File    homeDir = new File (System.getProperty("user.home"));
	    if (!homeDir.canWrite())
	    {
		EditorDialog.showError (null,
			    "Cannot register or check registration.\n"
			    + "You do not have permission to write to\n"
			    + "the directory " + homeDir,
			    "Error");
		System.exit(1);
	    }
	    REG_FILE = new File (
		homeDir,
		".wingpath"
		+ seed
		+ ".reg");
	}
	return REG_FILE;
    }

    private final static synchronized File getLegacyRegFile (int seed)
    {
	if (seed != LAST_SEED) {
	    LEGACY_REG_FILE = REG_FILE = null;
	}
		    
	if (LEGACY_REG_FILE == null)
	{
	    File    homeDir = new File (System.getProperty("user.home"));
	    if (!homeDir.canWrite())
	    {
		EditorDialog.showError (null,
			    "Cannot register or check registration.\n"
			    + "You do not have permission to write to\n"
			    + "the directory " + homeDir,
			    "Error");
		System.exit(1);
	    }

	    if (System.getProperty("os.name").indexOf("Windows") != -1) {

		/*
		*  This is for Windows
		*/

		LEGACY_REG_FILE = new File (
		    homeDir,
		    "Nfa"
		    + (21973 + seed * 309)
		    + "."
		    + "dat"
		    );
	    } else {

		/*
		*  This is for everything else
		*/

		LEGACY_REG_FILE = new File (
		    homeDir,
		    ".nfa"
		    + (21973 + seed * 309));
	    }
	}
	return LEGACY_REG_FILE;
    }

    /**
     *  Checks the time remaining in a trial period against the values kept
     *  in the secure store.  The latest time seen and the seconds remaining
     *  are updated in the store, and a shutdown hook is installed that
     *  subtracts the running time of this session when the program exits.
     *
     *  Arguments:
     *
     *	    RegistrationInfo	registration
     *
     *  The value returned is false if the trial period has run out or the
     *  secure store could not be used.
     */

    private static boolean checkTrialClock (RegistrationInfo registration)
    {
	/* ----------------------------------------------------------------------
	 *  If the license status isn't "TRIAL", we don't bother doing any
	 *  checking.
	 * ---------------------------------------------------------------------- */

	if (registration.status != RegistrationInfo.STATUS_TRIAL)
	{
	    return true;
	}

	/* ----------------------------------------------------------------------
	 *  Time-adjusted keys are not checked.
	 * ---------------------------------------------------------------------- */

	if (registration.key.isTimeAdjusted())
	{
	    return true;
	}

	startTime = (int) (System.currentTimeMillis() / 1000);

	int		periodEnd = (registration.key.expiryDay + 1) * 24 * 60 * 60;

	try {
	    SecureStore.loadStore();

	    int		periodStart = startTime;

	    if (SecureStore.firstValue > periodStart)
	    {

		/* --------------------------------------------------------------
		 *	The clock is earlier than the latest time recorded in the
		 *	secure store, so use the recorded time.
		 * -------------------------------------------------------------- */

		periodStart = SecureStore.firstValue;
	    } else {

		SecureStore.firstValue = periodStart;
	    }

	    if (periodEnd - periodStart < SecureStore.secondValue)
	    {
		SecureStore.secondValue = periodEnd - periodStart;
	    }

	    SecureStore.flushStore();
	    SecureStore.closeStore();

	    if (SecureStore.secondValue <= 0) {
		return false;
	    }

	    Runtime.getRuntime().addShutdownHook(new ShutdownHook());

	    return true;

	} catch (Exception e) {
	    return false;
	}
    }

    /**
     *  Loads the registration from both the registration file and the
     *  "legacy" file.  If the two disagree, the record is replaced by an
     *  expired one.  Trial registrations are checked against the secure
     *  store.
     *
     *  Arguments:
     *
     *	    int		    AppIdentity    The product identifier
     *
     *  This returns the updated record, after saving it to disk.
     */

    private static synchronized RegistrationInfo loadRegistration (int AppIdentity)
    {
	RegistrationInfo    registrationRecord;
	RegistrationInfo    legacyRecord;

	registrationRecord = readRegistration(AppIdentity);
	legacyRecord = readLegacyRegistration(AppIdentity);

	/*
	 *  Now compare the two.  If either is invalid, or they don't
	 *  agree, the record is marked as expired.
	 */

	if ((registrationRecord.status == RegistrationInfo.STATUS_INVALID) ||
	    (legacyRecord.status == RegistrationInfo.STATUS_INVALID) ||
	    ((registrationRecord.status == RegistrationInfo.STATUS_UNSET) && (legacyRecord.status != RegistrationInfo.STATUS_UNSET)) || ((registrationRecord.status != RegistrationInfo.STATUS_UNSET) && (legacyRecord.status == RegistrationInfo.STATUS_UNSET) && (registrationRecord.key.legacyFlag != 0)) || (! registrationRecord.key.equals(legacyRecord.key))) {
	    registrationRecord.activate (legacyRecord);
	} else {
	    if ((registrationRecord.status == RegistrationInfo.STATUS_EXPIRED) ||
		! checkTrialClock(registrationRecord)) {
		registrationRecord.activate(registrationRecord);
	    }
	}

	saveRegistration(registrationRecord);

	return registrationRecord;
    }
	
    /**
     *  Reads the registration file to determine the status of the
     *  software's registration.
     *
     *  Arguments:
     *
     *	    int		    AppIdentity    The product identifier
     *
     */

    public static synchronized RegistrationInfo readRegistration (int AppIdentity)
    {

	RegistrationInfo    registration;

	/*
	 *  Get the registration record
	 */

	registration = new RegistrationInfo(AppIdentity);

	/*
	 *  Identify the registration file
	 */

	File    pathInfo = getRegFile(AppIdentity);;

	/*
	 *  If the registration file doesn't exist, the default
	 *  registration record (status unset) is returned.
	 */

	if (! pathInfo.exists())
	{
	    return registration;
	}

	/* ----------------------------------------------------------------------
	 *	As the registration file appears to exist, we need to attempt to
	 *	read it.  If all is well, it contains a line of tab-delimited
	 *	fields.
	 * ---------------------------------------------------------------------- */

	BufferedReader	registrationFile = null;

	try
	{
	    /*
	     *  Find the last modification time
	     */

	    long	    stamp = pathInfo.lastModified() / 1000;

	    registration.stamp = (int) (stamp % 67);
	    registration.stampPlus = (int) ((stamp - 3600) % 67);
	    registration.stampMinus = (int) ((stamp + 3600) % 67);

	    registrationFile = new BufferedReader(
			    new FileReader(pathInfo));

	    String	line;

	    while ((line = registrationFile.readLine()) != null) {
		if (line.charAt(0) != '#') {

		    /* ------------------------------------------------------
		     *	Extract the tab-delimited fields from the file.  The first
		     *	line with at least three fields is used.  Lines with less
		     *	than three are ignored.
		     * ------------------------------------------------------ */

		    int	    numFields = 1;
		    for (int i = 0; i < line.length(); ++ i)
			if (line.charAt(i) == '\t')
			    ++numFields;

		    String  fields[] = new String[numFields];

		    int	    start = 0;
		    int     pos = 0;
		    for (int i = 0; i < line.length(); ++ i)
			if (line.charAt(i) == '\t') {
			    fields[pos++] = line.substring(start,i);
			    start = i + 1;
			}
		    fields[pos] = line.substring(start);

		    if (fields.length >= 3) {

			/* --------------------------------------------------
			 *  Use the name fields if there are enough of them.
			 * -------------------------------------------------- */

			registration.code = fields[0];

			registration.key = new LicenseKey(registration.code);

			registration.userName = fields[1];

			registration.company = fields[2];

			if (fields.length >= 5) {
			    registration.fallbackUser = fields[3];
			    registration.fallbackCompany = fields[4];
			} else {
			    registration.fallbackUser = registration.userName;
			    registration.fallbackCompany = registration.company;
			}

			if (registration.code.equals("")) {

			    /* --------------------------------------------
			     *	If the key field is empty our status
			     *	is unset.
			     * -------------------------------------------- */

			    registration.status = RegistrationInfo.STATUS_UNSET;
			} else {

			    /* --------------------------------------------
			     *	If the key has the wrong product
			     *	identification code, name checksum or an
			     *	implausible date, the registration is invalid.
			     * -------------------------------------------- */

			    if ((registration.key.productId != registration.productId) ||
				(registration.key.nameHash != checksum(registration.userName + registration.company)) || ! registration.key.isPlausibleDate()) {

				registration.status = RegistrationInfo.STATUS_INVALID;
			    } else {

				/* ------------------------------------------------
				 *  If the key's stamp is not within 2 of any of
				 *  the file stamps, the registration is invalid.
				 * ------------------------------------------------ */

				if ((Math.abs(registration.key.stamp - registration.stamp) > 2) && (Math.abs(registration.key.stamp - registration.stampPlus) > 2) && (Math.abs(registration.key.stamp - registration.stampMinus) > 2)) {
				    registration.status = RegistrationInfo.STATUS_INVALID;
				} else {
				    registration.resetStatus();
				    registration.stamp = registration.key.stamp;
				}
			    }
			}
			return registration;
		    };
		}
	    }
	    ;
	}
	catch (IOException e)
	{

	    /*
	     *    A read error is reported and the program exits.
	     */

	    EditorDialog.showError (null,
			"Cannot read registration file:\n" + CompositeNode.describeException(e),
			"Registration error");
	    System.exit (1);
	} finally {
	    try {
		if (registrationFile != null) {
		    registrationFile.close();
		}
	    } catch (IOException e2) {
	    }
	}
	registration.status = RegistrationInfo.STATUS_INVALID;
	return registration;
	
    }

    /**
     *  Reads the "legacy" format of the registration, which holds only
     *  the encoded key.
     *
     *  Arguments:
     *
     *	    int		    AppIdentity    The product identifier
     *
     */

    private static synchronized RegistrationInfo readLegacyRegistration (int AppIdentity)
    {
	RegistrationInfo    registration;

	/*
	 *  Get the registration record
	 */

	registration = new RegistrationInfo(AppIdentity);

	/*
	 *  Identify the registration file
	 */

	File    pathInfo = getLegacyRegFile(AppIdentity);

	/*
	 *  If the registration file doesn't exist, the default
	 *  registration record (status unset) is returned.
	 */

	if (! pathInfo.exists())
	{
	    return registration;
	}

	/* ----------------------------------------------------------------------
	 *	As the registration file appears to exist, we need to attempt to
	 *	read it.  It contains the encoded key bytes.
	 * ---------------------------------------------------------------------- */

	FileInputStream	    registrationStream = null;

	try
	{
	    registrationStream = new FileInputStream(pathInfo);

	    byte[]  buffer = new byte[100];
	    int	    count;

	    count = registrationStream.read(buffer);
	    /*
	     *  Find the last modification time (in minutes)
	     */

	    long	    stamp = pathInfo.lastModified() / (60 * 1000);

	    registration.stamp = (int) (stamp % 67);
	    registration.stampPlus = (int) ((stamp + 60) % 67);
	    registration.stampMinus = (int) ((stamp - 60) % 67);

	    registration.code = decodeKeyBytes(buffer, count);
	    registration.key = new LicenseKey(registration.code);
	    registration.userName = "";
	    registration.company = "";
	    registration.fallbackUser = "";
	    registration.fallbackCompany = "";

	    if (registration.code.equals("")) {

		/* --------------------------------------------
		 *	If the key field is empty our status
		 *	is unset.
		 * -------------------------------------------- */

		registration.status = RegistrationInfo.STATUS_UNSET;
	    } else {

		/* --------------------------------------------
		 *  If the key has the wrong product
		 *  identification code or an implausible date,
		 *  the registration is invalid.
		 * -------------------------------------------- */

		if ((registration.key.productId != registration.productId) ||
		    ! registration.key.isPlausibleDate()) {

		    registration.status = RegistrationInfo.STATUS_INVALID;
		} else {

		    /* ------------------------------------------------
		     *  Keys without the legacy flag are accepted
		     *  without checking the file stamp.
		     * ------------------------------------------------ */

		    if (registration.key.legacyFlag == 0) {
			registration.resetStatus();
			registration.stamp = registration.key.stamp;
		    } else {

			if ((registration.key.stamp != registration.stamp) &&
				(registration.key.stamp != registration.stampPlus) &&
				(registration.key.stamp != registration.stampMinus)) {
			    registration.status = RegistrationInfo.STATUS_INVALID;
			} else {
			    registration.resetStatus();
			    registration.stamp = registration.key.stamp;
			}
		    }
		}
	    }
	    return registration;
	}
	catch (IOException e)
	{
	} finally {
	    try {
		if (registrationStream != null) {
		    registrationStream.close();
		}
	    } catch (IOException e2) {
	    }
	}
	registration.status = RegistrationInfo.STATUS_INVALID;
	return registration;
	
    }

    /**
     *  Saves the registration record to both the registration file
     *  and the legacy file.
     *
     *  Arguments:
     *
     *	    RegistrationInfo	The registration record
     */

    public static synchronized void saveRegistration (RegistrationInfo registration)
    {
	writeLegacyFile(registration);
	writeRegistrationFile(registration);
    }

    /**
     *  Encodes a key to a sequence of bytes, which can be used for
     *  storing in the legacy file.
     */

    private static byte[] encodeKeyBytes (String key)
    {
	BigInteger   inum;
	if (key.equals(""))
	    inum = BigInteger.ZERO;
	else
	    inum = new BigInteger(key);
	inum = inum.multiply(MULTIPLIER);
	return inum.mod(MODULUS).toByteArray();
    }

    /**
     *  Decodes the bytes read from the legacy file into a key string.
     *
     *  Arguments:
     *
     *	    byte[]	The buffer containing the encoded key
     *	    int		The number of bytes used
     *
     *  The value returned is the decoded key, or an empty string if it is zero.
     */

    private static String decodeKeyBytes (byte[] buffer, int length)
    {
	byte	newBuffer[] = new byte[length];
	for (int i = 0; i < length; ++ i) {
	    newBuffer[i] = buffer[i];
	}
	BigInteger   inum = new BigInteger(newBuffer);
	inum = inum.multiply(MODULUS_INVERSE);
	inum = inum.mod(MODULUS);
	if (inum.signum() == 0)
	    return "";
	else
	    return inum.toString();
    }

    /*
     *  Writes the encoded key to the legacy file and sets the file's
     *  last-modified time according to the registration stamp.
     */

    private static synchronized void writeRegistrationFile (RegistrationInfo registration)
    {
	if (registration.code.equals(""))
	    return;
	
	/*
	 *  Now time-stamp and set the file's last-modified time.
	 *  This stamp is modified according to the key.
	 */
	
	FileOutputStream    registrationFile = null;

	try {
	    long		lastModified;
	    File		f = getLegacyRegFile(registration.productId);

	    if (f.exists()) {
		lastModified = f.lastModified();
	    } else {

		/*
		 *  Default is a fixed time before now.
		 */

		lastModified = System.currentTimeMillis() - 8665980000L;
	    }
	    long		daysTime = lastModified / (60L * 1000L * 67L);
	    long		skewTime = (((daysTime * 67) + registration.stamp) * 60) + 17;
	    long		newTimeStamp = (skewTime * 1000);

	    registrationFile = new FileOutputStream(f);
	    registrationFile.write(encodeKeyBytes(registration.code));
	    registrationFile.close();
	    f.setLastModified(newTimeStamp);
	} catch (IOException e) {
	} finally {
	    try {
		if (registrationFile != null)
		    registrationFile.close();
	    } catch (IOException e2) {
	    }
	}
    }
    /*
     *  Writes the tab-delimited record to the registration file and sets
     *  the file's last-modified time according to the registration stamp.
     */

    private static synchronized void writeLegacyFile (RegistrationInfo registration)
    {
	/*
	 *  Write the record to the file.
	 */

	try
	{
	    File	f = getRegFile(registration.productId);
	    PrintWriter regFile = new PrintWriter(
			    new FileOutputStream(f));
	    regFile.println (
		    registration.code
		    + "\t"
		    + registration.userName
		    + "\t"
		    + registration.company
		    + "\t"
		    + registration.fallbackUser
		    + "\t"
		    + registration.fallbackCompany
		    );
	    regFile.close();

	    /*
	     *  Now time-stamp and set the file's last-modified time.
	     *  This stamp is modified according to the key.
	     */

	    long		lastModified;

	    lastModified = f.lastModified();
	    long		skewTime = lastModified - (lastModified % 67000);
	    long		newTimeStamp = skewTime + (1000 * registration.stamp);

	    f.setLastModified(newTimeStamp);
	}
	catch (IOException e)
	{
		EditorDialog.showError (null,
			    "Cannot write registration file:\n"
			    + CompositeNode.describeException(e),
			    "Registration error");
		System.exit(1);
	}
	
    }

    /**
     *  Check for full registration, and display a purchase dialog if a
     *  trial is in progress.  Exits if there is neither.
     *
     *  AppIdentity	The product identifier
     */

    public static boolean isRegistered (int AppIdentity) {

	RegistrationInfo    registration = loadRegistration(AppIdentity);

	/*
	 *  If we have a current registration, we proceed to display the
	 *  program.
	 */

	if (registration.status == RegistrationInfo.STATUS_FULL)
	    return true;

	/*
	 *  If the user is not in a trial period, we must exit
	 */

	if (registration.status != RegistrationInfo.STATUS_TRIAL) {
	    System.exit(1);
	}

	/*
	 *  Offer the user the chance to purchase a license
	 */

	new PurchaseDialog(registration).showDialog();

	if (registration.status == RegistrationInfo.STATUS_TRIAL)
	{
	    return false;
	}

	if (registration.status == RegistrationInfo.STATUS_FULL) {
	    return true;
	}

	System.exit(1);
	return false;
    }

    /**
     *  Prompt the user for registration information.  This uses the
     *  UserDetailsDialog and PurchaseDialog classes.
     *
     *  Arguments
     *
     *	    int		AppIdentity    The product identifier used in keys
     */

    public static boolean checkEvaluation (int AppIdentity) {

	SlaveDetailTable.checkJavaVersion("1.3");

	try {
	    SecureStore.openStore();
	} catch (java.io.FileNotFoundException e) {
	    EditorDialog.showException(null, e);
	    System.exit(1);
	}

	RegistrationInfo    registration = loadRegistration(AppIdentity);

	switch (registration.status)
	{
	    case RegistrationInfo.STATUS_FULL:
		return true;

	    case RegistrationInfo.STATUS_EXPIRED:
	    case RegistrationInfo.STATUS_EVAL_KEY:
		new PurchaseDialog(registration).showDialog();
		if (registration.status == RegistrationInfo.STATUS_FULL)
		    return true;
		else if (registration.status == RegistrationInfo.STATUS_TRIAL)
		    return false;
		else
		    System.exit(1);
		break;

	    case RegistrationInfo.STATUS_TRIAL:
	    {
		int dialogResult = JOptionPane.showConfirmDialog (
			null,
			new String[] {
			    "Your evaluation period for this product",
			    "will expire "
			    + (
			(registration.key.daysRemaining() <= 1) ?
				"today."
				: ("in " + (registration.key.daysRemaining()) + " days.")),
			    " ",
			    "To continue using this product after the",
			    " evaluation period, you need to purchase",
			    " a product license.",
			    " ",
			    "Do you want to purchase a license now?"
			},
			"Evaluation reminder",
			JOptionPane.YES_NO_OPTION);

		  if (dialogResult == JOptionPane.YES_OPTION)
		  {
		    new PurchaseDialog(registration).showDialog();
		    if (registration.status == RegistrationInfo.STATUS_FULL)
			return true;
		    else if (registration.status == RegistrationInfo.STATUS_TRIAL)
			return false;
		    else
			System.exit(1);
		  }
	    }
	    return false;

	    case RegistrationInfo.STATUS_UNSET:
		new UserDetailsDialog(registration).showDialog();
		if (registration.status == RegistrationInfo.STATUS_FULL)
		    return true;
		else if (registration.status == RegistrationInfo.STATUS_TRIAL)
		    return false;
		else
		    System.exit(1);
		break;

	    default:
		System.exit(1);
	    break;
	}
	return false;
    } // end checkEvaluation

    /**
     *  Removes the registration from this machine and displays the
     *  information needed to transfer it to another machine, then exits.
     *
     *  Arguments
     *
     *	    int		AppIdentity
     *	    String	productName
     */

    public static void showDeregister (int AppIdentity, String productName)
    {
	SlaveDetailTable.checkJavaVersion("1.3");
	RegistrationInfo    registration = loadRegistration(AppIdentity);

	switch (registration.status)
	{
	    case RegistrationInfo.STATUS_FULL:
		new ConfirmDeregisterDialog(registration, productName).showDialog();
		break;

	    case RegistrationInfo.STATUS_EVAL_KEY:
		new DeregisterDialog(registration, productName).showDialog();
		break;

	    default: {
		EditorDialog.showError (null,
			    "You do not have a full registration for\n"
			    + productName + " on this machine.",
			    "Error");
	    }
	}
	System.exit(1);
    } // end showDeregister

    /**
     *  Return an array of strings describing registration details.
     *
     *  Arguments
     *
     *	    int		AppIdentity
     */

    public static String[] getRegistrationDetails (int AppIdentity)
    {
	RegistrationInfo    registration = loadRegistration(AppIdentity);
	LicenseKey	key = registration.key;

	if ((registration.status == RegistrationInfo.STATUS_TRIAL) ||
	    (registration.status == RegistrationInfo.STATUS_FULL)) {
	    String lines[] = new String[(registration.status == RegistrationInfo.STATUS_FULL) ? 5 : 6];
	    lines[0] = "Registration details:";
	    lines[1] = "   Reference: " + key.reference;
	    lines[2] = "   License type: "
			+ ((registration.status == RegistrationInfo.STATUS_FULL) ? "Full" : "Evaluation");
	    lines[3] = "   User: "
			+ registration.userName;
	    lines[4] = "   Company: "
			+ registration.company;
	    if (registration.status == RegistrationInfo.STATUS_TRIAL) {
		lines[5] = "Registration will expire "
			+ ((key.daysRemaining() <= 1) ?
				"today"
				: ("in " + (key.daysRemaining()) + " days"));
	    }
	    return lines;
	} 

	System.exit(1);
	return null;

    } // end getRegistrationDetails

    /**
     *	Objects of the type RegistrationInfo are used to hold registration information
     *  about user names and product identification codes in addition to the
     *  information in a registration key.  A key holds only a checksum
     *  of the user and company names.
     */

    public static class RegistrationInfo
    {
	/*
	 *	The registration code associated with these details
	 */

	public String	code;

	/*
	 *	The structure holding the key information
	 */

	public LicenseKey	key;

	/*
	 *	The user name and company name associated with the code
	 */

	public String	    userName = "";
	public String	    company = "";

	/*
	 *	Fallback user and company - used in evaluation
	 *	and purchase codes
	 */

	public String	    fallbackUser = "";
	public String	    fallbackCompany = "";

	/*
	 *	A numeric code indicating the product.  This ensures that
	 *	keys for one product aren't accepted for other products.
	 */

	public int	productId;

	/*
	 *	Stamp used for checking for changes - taken from
	 *	the file's last-modified date or the key.
	 */

	public int	stamp;

	/*
	 *	Stamp plus and minus 1 hour
	 */

	int	stampPlus;
	int	stampMinus;

	/*
	 *	The status of the registration
	 */

	public int	status;

	public static final int STATUS_UNSET = 0;
	public static final int STATUS_INVALID = 1;
	public static final int STATUS_TRIAL = 2;
	public static final int STATUS_EXPIRED = 3;
	public static final int STATUS_FULL = 4;
	public static final int STATUS_EVAL_KEY = 5;

	/*
	 *	Level of Java specification from 1.2 to 1.6 (0 if other)
	 */

	int	javaSpecLevel;

	/*
	 *	OS Type
	 */

	int	osType;

	/*
	 *	JVM Vendor
	 */

	int	vendorType;
	
	/*
	 *	Creates an unset record for the given product.
	 */

	public RegistrationInfo (int AppIdentity)
	{
	    code = "";
	    key = new LicenseKey(code);
	    status = STATUS_UNSET;
	    productId = AppIdentity;
	    stamp = (int) ((System.currentTimeMillis() / 1000) % 67);
	    stampPlus = stamp;
	    stampMinus = stamp;

	    String  jspec = System.getProperty("java.specification.version");

	    if (jspec == null) {
		javaSpecLevel = 0;
	    } else if (jspec.equals("1.6")) {
		javaSpecLevel = 6;
	    } else if (jspec.equals("1.5")) {
		javaSpecLevel = 5;
	    } else if (jspec.equals("1.4")) {
		javaSpecLevel = 4;
	    } else if (jspec.equals("1.3")) {
		javaSpecLevel = 3;
	    } else if (jspec.equals("1.2")) {
		javaSpecLevel = 2;
	    } else {
		javaSpecLevel = 0;
	    }

	    jspec = System.getProperty("os.name");

	    if (jspec.indexOf("Linux") != -1) {
		osType = 1;
	    } else if (jspec.indexOf("Solaris") != -1) {
		osType = 3;
	    } else if (jspec.indexOf("SunOS") != -1) {
		osType = 4;
	    } else if (jspec.indexOf("Mac") != -1) {
		osType = 5;
	    } else if (jspec.indexOf("AIX") != -1) {
		osType = 6;
	    } else if (jspec.indexOf("FreeBSD") != -1) {
		osType = 7;
	    } else if (jspec.indexOf("Windows 2000") != -1) {
		osType = 8;
	    } else if (jspec.indexOf("Windows 95") != -1) {
		osType = 9;
	    } else if (jspec.indexOf("Windows 98") != -1) {
		osType = 10;
	    } else if (jspec.indexOf("Windows NT") != -1) {
		osType = 11;
	    } else if (jspec.indexOf("Windows XP") != -1) {
		osType = 12;
	    } else if (jspec.indexOf("HP UX") != -1) {
		osType = 13;
	    } else if (jspec.indexOf("Windows") != -1) {
		osType = 2;
	    } else {
		osType = 0;
	    }

	    jspec = System.getProperty("java.vendor");

	    if (jspec.indexOf("Sun") != -1) {
		vendorType = 1;
	    } else if (jspec.indexOf("IBM") != -1) {
		vendorType = 2;
	    } else {
		vendorType = 0;
	    }
	}

	/*
	 *	Generate the product ID code
	 */

	 String getEvalCode()
	 {
	    int	    newRef;
	    int	    legacyFlag;

	    newRef = key.reference;

	    if (newRef == 0) {
		newRef = 1;
	    }

	    legacyFlag = 0;

	    if ((status == STATUS_TRIAL) || (status == STATUS_EXPIRED) || (status == STATUS_EVAL_KEY)) {
		legacyFlag = 1;
	    }

	    BigInteger  inum = BigInteger.ZERO;
	    inum = inum.multiply(THOUSAND_BIG);
	    inum = inum.add(BigInteger.valueOf(newRef));
	    inum = inum.multiply(TWO_BIG);
	    inum = inum.add(BigInteger.valueOf(legacyFlag));
	    inum = inum.multiply(TEN_BIG);
	    inum = inum.add(BigInteger.valueOf(vendorType));
	    inum = inum.multiply(TWENTY_BIG);
	    inum = inum.add(BigInteger.valueOf(osType));
	    inum = inum.multiply(TEN_BIG);
	    inum = inum.add(BigInteger.valueOf(javaSpecLevel));
	    inum = inum.multiply(MOD_16_BIG);
	    inum = inum.add(BigInteger.valueOf(checksum(fallbackUser + fallbackCompany)));
	    inum = inum.multiply(PRIME_67_BIG);
	    inum = inum.add(BigInteger.valueOf(stamp));
	    inum = inum.multiply(BigInteger.valueOf(2));
	    inum = inum.multiply(FIVE_HUNDRED_BIG);
	    inum = inum.add(BigInteger.valueOf(productId));
	    return encodeKey(inum);
	}

	/*
	 *	Generate the transfer key
	 */

	 String getFullCode()
	 {
	    int	    newRef;

	    newRef = key.reference;

	    if (newRef == 0) {
		newRef = 1;
	    }

	    BigInteger  inum = BigInteger.ZERO;
	    inum = inum.multiply(TEN_BIG);
	    inum = inum.add(BigInteger.valueOf(vendorType));
	    inum = inum.multiply(TWENTY_BIG);
	    inum = inum.add(BigInteger.valueOf(osType));
	    inum = inum.multiply(TEN_BIG);
	    inum = inum.add(BigInteger.valueOf(javaSpecLevel));
	    inum = inum.multiply(MOD_16_BIG);
	    inum = inum.add(BigInteger.valueOf(checksum(fallbackUser + fallbackCompany)));
	    inum = inum.multiply(PRIME_67_BIG);
	    inum = inum.add(BigInteger.valueOf(stamp));
	    inum = inum.multiply(THOUSAND_BIG);
	    inum = inum.add(BigInteger.valueOf(newRef));
	    inum = inum.multiply(BigInteger.valueOf(2));
	    inum = inum.multiply(FIVE_HUNDRED_BIG);
	    inum = inum.add(BigInteger.valueOf(productId));
	    return encodeKey(inum);
	}

	/*
	 *	Reset the registration status from the key
	 */

	void resetStatus()
	{
	    if (code.equals("")) {
		status = RegistrationInfo.STATUS_UNSET;
	    } else if (key.isFullLicense()) {
		status = RegistrationInfo.STATUS_FULL;
	    } else if (key.isEvalLicense()) {
		status = RegistrationInfo.STATUS_EVAL_KEY;
	    } else if (key.isExpired()) {
		status = RegistrationInfo.STATUS_EXPIRED;
	    } else {
		status = RegistrationInfo.STATUS_TRIAL;
	    }
	}

	/*
	 *	Replaces the key with an expired key for this machine
	 */

	void activate (RegistrationInfo rec2)
	{
	    int	reference;

	    reference = key.reference;

	    if (reference == 0) {
		reference = rec2.key.reference;
	    }

	    if (reference == 0) {
		reference = 1;
	    }

	    if (userName.equals("") ||
		company.equals("")) {
		userName = fallbackUser;
		company = fallbackCompany;
	    }
	    if (userName.equals("")) {
		userName = "None";
	    }
	    if (company.equals("")) {
		company = "None";
	    }

	    key = new LicenseKey(
				productId,
				stamp,
				userName,
				company,
				Registration.FLAG_FULL,
				reference);

	    code = key.toKeyString();
	    status = STATUS_EXPIRED;
	}

	/*
	 *	Replaces the key with one marking the registration as
	 *	removed from this machine
	 */

	 void startEval()
	 {
	    int	    newRef;

	    if (status == STATUS_EVAL_KEY) {
		return;
	    }

	    newRef = key.reference;

	    if (newRef == 0) {
		newRef = 1;
	    }

	    key = new LicenseKey(
				    productId,
				    stamp,
				    userName,
				    company,
				    Registration.FLAG_EVAL,
				    newRef);
	    code = key.toKeyString();
	    status = STATUS_EVAL_KEY;
	}

    } // end class RegistrationInfo

    /**
     *  The LicenseKey class is used for storing the contents of a
     *  registration key.  The fields are packed into a single number
     *  which is then encoded with encodeKey.
     */

     public static class LicenseKey
     {
	public int   productId; // 0-499
	public int   stamp; // 0-66
	public int   nameHash; // 16-bit field
	public int   expiryDay; // 0-19999
	public int   reference;
	public int   legacyFlag;
	public int   adjusted;

	 /*
	 *  Create a key from its fields
	 */

	public LicenseKey (int appSerial, int currentStamp, String userName, String company, int expires, int reg)
	{
	    productId = appSerial;
	    stamp = currentStamp;
	    nameHash = checksum(userName + company);
	    expiryDay = expires;
	    reference = reg;

	    legacyFlag = 1;
	    adjusted = 0;
	}

	public LicenseKey (String inKey)
	{
	    BigInteger  myValue = decodeKey(inKey);

	    expiryDay = myValue.mod(TWENTY_THOUSAND_BIG).intValue();
	    myValue = myValue.divide(TWENTY_THOUSAND_BIG);

	    nameHash = myValue.mod(MOD_16_BIG).intValue();
	    myValue = myValue.divide(MOD_16_BIG);

	    stamp = myValue.mod(PRIME_67_BIG).intValue();
	    myValue = myValue.divide(PRIME_67_BIG);

	    productId = myValue.mod(FIVE_HUNDRED_BIG).intValue();
	    myValue = myValue.divide(FIVE_HUNDRED_BIG);

	    adjusted = myValue.mod(TWO_ALT_BIG).intValue();
	    myValue = myValue.divide(TWO_ALT_BIG);

	    reference = myValue.mod(THOUSAND_BIG).intValue();
	    myValue = myValue.divide(THOUSAND_BIG);

	    legacyFlag = myValue.mod(EXPONENT_BASE_BIG).intValue();
	}

	public String toKeyString()
	{
	    BigInteger  inum = BigInteger.ZERO;
	    inum = inum.multiply(EXPONENT_BASE_BIG);
	    inum = inum.add(BigInteger.valueOf(legacyFlag));
	    inum = inum.multiply(THOUSAND_BIG);
	    inum = inum.add(BigInteger.valueOf(reference));
	    inum = inum.multiply(TWO_ALT_BIG);
	    inum = inum.add(BigInteger.valueOf(adjusted));
	    inum = inum.multiply(FIVE_HUNDRED_BIG);
	    inum = inum.add(BigInteger.valueOf(productId));
	    inum = inum.multiply(PRIME_67_BIG);
	    inum = inum.add(BigInteger.valueOf(stamp));
	    inum = inum.multiply(MOD_16_BIG);
	    inum = inum.add(BigInteger.valueOf(nameHash));
	    inum = inum.multiply(TWENTY_THOUSAND_BIG);
	    inum = inum.add(BigInteger.valueOf(expiryDay));

	    return encodeKey(inum);
	}

	/**
	 *  Checks if the key is expired.  Full license keys never expire;
	 *  keys with the FLAG_FULL value always are.  Otherwise the key is
	 *  expired once no days remain.
	 */

	boolean isExpired()
	{
	    if (isFullLicense()) {
		return false;
	    }
	    if (expiryDay == Registration.FLAG_FULL) {

		return true;
	    }
	    return this.daysRemaining() < 0;
	}

	boolean isFullLicense()
	{
	    return (expiryDay == Registration.FLAG_DEREGISTER_ONLY);
	}

	boolean isEvalLicense()
	{
	    return (expiryDay == Registration.FLAG_EVAL);
	}

	boolean isTimeAdjusted()
	{
	    return adjusted != 0;
	}

	 /*
	  *  Returns the number of days remaining in a trial period,
	  *  useful for prompting the user to purchase a registration.
	  */

	int daysRemaining() {
	    int		millis = (int) (System.currentTimeMillis() / (1000 * 86400));
	    return 1 + (expiryDay - millis);
	}

	 /**
	 *  Checks if a key includes a plausible date.  The special expiry
	 *  values are always plausible; otherwise the days remaining must be
	 *  less than 30 and more than minus two years.
	 *
	 *  The value returned is true if the key is plausible.
	 */

	boolean isPlausibleDate() {
	    if (isFullLicense()) {
		return true;
	    }
	    if (isEvalLicense()) {
		return true;
	    }
	    if (expiryDay == Registration.FLAG_FULL) {
		return true;
	    }
	    int	dayOpt = this.daysRemaining();
	    return ((dayOpt < 30) && (dayOpt > -(365 * 2)));
	}

	 /**
	  *  Validates a LicenseKey against a name record.  The registration
	  *  code must contain the correct user name hash code, the correct
	  *  product identification code and a stamp within 2 of one of the
	  *  record's stamps.
	  *
	  *  Arguments
	  *
	  *	    RegistrationInfo    registrationInfo	The record to be tested
	  *	    String		userString 	User name
	  *	    String		companyString 	Company name
	  *
	  *  The value returned is true if the key matches.
	  */

	boolean validateAgainst (RegistrationInfo registrationInfo, String userString, String companyString)
	{
	    if (productId != registrationInfo.productId) {
		return false;
	    }
	    if (nameHash != checksum(userString + companyString)) {
		return false;
	    }
	    if ((Math.abs(stamp - registrationInfo.stamp) <= 2) || (Math.abs(stamp - registrationInfo.stampPlus) <= 2) || (Math.abs(stamp - registrationInfo.stampMinus) <= 2)) {
		return true;
	    }
	    return false;
	}

	public boolean equals (Object o)
	{
	    if (!(o instanceof LicenseKey))
		return false;
	    LicenseKey rec = (LicenseKey) o;

	    return rec.productId == productId &&
		    rec.stamp == stamp &&
		    rec.nameHash == nameHash &&
		    rec.expiryDay == expiryDay &&
		    rec.reference == reference &&
		    rec.legacyFlag == legacyFlag;
	}

    } // end class LicenseKey

    /********************************************************
     *
     *		Interactive information collection classes
     *
     ********************************************************/

    /**
     *  The UserDetailsDialog class is used to obtain the user and
     *  company names before an evaluation key is entered.
     */

     private static class UserDetailsDialog extends RegisterModel {

	private RegistrationInfo    registration;
	private JTextField	    userField;
	private JTextField	    companyField;
	private SignalPanel	    a_SignalPanel;

	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    RegistrationInfo	rec	The record to be filled in
	 */

	UserDetailsDialog (RegistrationInfo rec) {

	    super (
		(JFrame) null,
		"Register product",
		"Continue",
		null,
		"Cancel",
		null); // end of superclass call

	    Container	parent = this.getContentPane();

	    this.registration = rec;
	    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    /*
	     *  Show the label text.
	     */

	    JTextArea infoText = new JTextArea();
	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append ("\nBefore you can use this program you need to\n"
		    + "obtain a registration key (evaluation keys are FREE).\n");
	    infoText.append ("\nPlease enter your name and company name (enter\n"
		    + "'None' for the company name if you are a private\n"
		    + "individual), and click the 'Continue' button.\n");
	    a_SignalPanel.addComponent(infoText, null);

	    /*
	     *	Make input fields for the user and company names
	     */

	    userField = a_SignalPanel.addTextField("User", "Name of user");
	    userField.setText(rec.fallbackUser);
	    companyField = a_SignalPanel.addTextField("Company", "Name of company");
	    companyField.setText(rec.fallbackCompany);

	    layoutDialog();
	}

	/**
	 *  Process the action associated with the continue button.
	 */

	@Override
	protected boolean onConfirm()
	{
	    registration.fallbackUser = userField.getText().trim();
	    registration.fallbackCompany = companyField.getText().trim();

	    if (registration.fallbackUser.equals("") || registration.fallbackCompany.equals("")) {
		EditorDialog.showError (this,
			    "You must enter a user name and a company name",
			    "Error");
		return false;
	    }

	    Registration.saveRegistration(registration);
	    return new EvalKeyDialog (this, registration).showDialog();
	}

    }

    /**
     *  EvalKeyDialog is a dialog allowing the user to enter
     *  an evaluation period registration key.
     */

     private static class EvalKeyDialog extends RegisterModel {

	private RegistrationInfo    registration;
	private JTextField	    keyField;
	private SignalPanel	    a_SignalPanel;

	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    JDialog	    owner	The owner of the dialog
	 *	    RegistrationInfo	rec	Registration record
	 */

	EvalKeyDialog (JDialog owner, RegistrationInfo rec) {

	    super (
		owner,
		"Enter registration key",
		"Register",
		null,
		"Cancel",
		null); // end of superclass call

	    Container	parent = this.getContentPane();

	    this.registration = rec;

	    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    /*
	     *  Show the user name and company name (read only).
	     */

	    JTextField	    userText =
		a_SignalPanel.addTextField(
				      "User",
				      "Name of user");
	    userText.setText(rec.fallbackUser);
	    userText.setEditable(false);

	    JTextField	    companyText =
		a_SignalPanel.addTextField(
				      "Company",
				      "Name of company");
	    companyText.setText(rec.fallbackCompany);
	    companyText.setEditable(false);

	    /*
	     *  Show the product ID.
	     */

	    JTextField	    productField =
		a_SignalPanel.addTextField(
				      "Product ID",
				      "Product identification code");
	    productField.setText(rec.getEvalCode());
	    productField.setEditable(false);

	    /*
	     *  Show the label text.
	     */

	    JTextArea infoText = new JTextArea();
	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append(""
		+ "\nPlease go to the 'Register' page of the Examplesoft"
		+ "\nweb site (www.examplesoft.example/register.php)"
		+ "\nand use the details displayed above to obtain a"
		+ "\nregistration key."
		+ "\nEnter the key below and then click 'Register'."
		+ "\n"
		    );

	    a_SignalPanel.addComponent(infoText, null);

	    keyField =
		a_SignalPanel.addTextField(
				      "Key",
				      "Registration key");

	    /*
	     *  Pack and set the dialog location
	     */

	    layoutDialog();
	    Point loc = this.getLocation();

	    loc.x += 30;
	    loc.y += 30;
	    this.setLocation(loc);
	}
	/**
	 *  Process the action associated with the enter button.
	 */

	@Override
	protected boolean onConfirm()
	{
	    String	userString = keyField.getText().trim();

	    if (userString.equals("")) {
		EditorDialog.showError (this,
			    "You must enter a registration key",
			    "Error");
		return false;
	    }

	    /*
	     *	Validate the string and extract the record information
	     */

	    LicenseKey keyRecord = new LicenseKey(userString);

	    if (!keyRecord.validateAgainst (
					registration,
					registration.fallbackUser,
					registration.fallbackCompany)) {
		EditorDialog.showError (this,
			    "Invalid key",
			    "Error");
		return false;
	    }

	    /*
	     *  Store the key, then reject it if it has already expired.
	     */

		registration.userName = registration.fallbackUser;
		registration.company = registration.fallbackCompany;
		registration.code = userString;
		registration.key = keyRecord;
		registration.resetStatus();
		registration.stamp = keyRecord.stamp;
		Registration.saveRegistration(registration);

		if (registration.status == RegistrationInfo.STATUS_EXPIRED) {
		    Registration.showExpiredError(this);
		    return false;
		}
	    return true;
	}
    }

    private static class FullKeyDialog extends RegisterModel {

	private RegistrationInfo    registration;
	private JTextField	    keyField;
	private SignalPanel	    a_SignalPanel;

	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    JDialog	    owner	The owner of the dialog
	 *	    RegistrationInfo	rec	Registration record
	 */

	FullKeyDialog (JDialog owner, RegistrationInfo rec) {

	    super (
		owner,
		"Enter registration key",
		"Register",
		null,
		"Cancel",
		null); // end of superclass call

	    Container	parent = this.getContentPane();

	    this.registration = rec;

	    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    /*
	     *  Show the user name and company name (read only).
	     */

	    JTextField	    userText =
		a_SignalPanel.addTextField(
				      "User",
				      "Name of user");
	    userText.setText(rec.fallbackUser);
	    userText.setEditable(false);

	    JTextField	    companyText =
		a_SignalPanel.addTextField(
				      "Company",
				      "Name of company");
	    companyText.setText(rec.fallbackCompany);
	    companyText.setEditable(false);

	    /*
	     *  Show the product ID.
	     */

	    JTextField	    productField =
		a_SignalPanel.addTextField(
				      "Product ID",
				      "Product identification code");
	    productField.setText(rec.getEvalCode());
	    productField.setEditable(false);

	    /*
	     *  Show the label text.
	     */

	    JTextArea infoText = new JTextArea();
	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append(""
		+ "\nPlease go to the 'Register' page of the Examplesoft"
		+ "\nweb site (www.examplesoft.example/full_register) and use"
		+ "\nthe details displayed above, together with your"
		+ "\nlicense number, to obtain a registration key."
		+ "\nEnter the key below and then click 'Register'."
		+ "\n"
		    );

	    a_SignalPanel.addComponent(infoText, null);

	    keyField =
		a_SignalPanel.addTextField(
				      "Key",
				      "Registration key");

	    /*
	     *  Pack and set the dialog location
	     */

	    layoutDialog();
	    Point loc = this.getLocation();

	    loc.x += 30;
	    loc.y += 30;
	    this.setLocation(loc);
	}
	/**
	 *  Process the action associated with the enter button.
	 */

	@Override
	protected boolean onConfirm()
	{
	    String	userString = keyField.getText().trim();

	    if (userString.equals("")) {
		EditorDialog.showError (this,
			    "You must enter a registration key",
			    "Error");
		return false;
	    }

	    /*
	     *	Validate the string and extract the record information
	     */

	    LicenseKey keyRecord = new LicenseKey(userString);

	    if (!keyRecord.validateAgainst (
					registration,
					registration.fallbackUser,
					registration.fallbackCompany)) {
		EditorDialog.showError (this,
			    "Invalid key",
			    "Error");
		return false;
	    }

	    /*
	     *  A key that is neither full nor time-adjusted is only accepted
	     *  during a trial.  One with a different expiry day closes the
	     *  dialog without being stored.
	     */

	    if (!keyRecord.isFullLicense() && !keyRecord.isTimeAdjusted()) {
		if (registration.status != RegistrationInfo.STATUS_TRIAL) {
		    Registration.showExpiredError(this);
		    return false;
		}
		if (keyRecord.expiryDay != registration.key.expiryDay) {
		    return true;
		}
	    }
	    registration.userName = registration.fallbackUser;
	    registration.company = registration.fallbackCompany;
	    registration.code = userString;
	    registration.key = keyRecord;
	    registration.resetStatus();
	    registration.stamp = keyRecord.stamp;
	    Registration.saveRegistration(registration);
	    return true;
	}
    }

    /**
     *  PurchaseDialog is a dialog that instructs users how to
     *  purchase a license, and collects the user and company names
     *  before the full key is entered.
     */

     private static class PurchaseDialog extends RegisterModel {

	private RegistrationInfo	registration;
	private SignalPanel	    a_SignalPanel;

	private JTextField	    userField;
	private JTextField	    companyField;
	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    RegistrationInfo	rec	Details of the record to be entered
	 */

	PurchaseDialog (RegistrationInfo rec)
	{

	    super (
		(JFrame) null,
		"Register product",
		"Continue",
		null,
		"Cancel",
		null); // end of superclass call

	    registration = rec;

	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    Container	parent = getContentPane();

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    /*
	     *  Show the label text.
	     */

	    JTextArea infoText = new JTextArea();
	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append(""
		+ "\nTo continue using this program after the evaluation"
		+ "\nperiod, you need to purchase a license from the"
		+ "\nExamplesoft web-site (www.examplesoft.example/purchase.php)."
		+ "\n");
	    infoText.append(""
		+ "\nWhen you have received your license number,"
		+ "\ncheck your name and company name (use"
		+ "\n'None' for the company name if you are a private"
		+ "\nindividual), and click the 'Continue' button."
		+ "\n");

	    a_SignalPanel.addComponent(infoText, null);

	    /*
	     *	Make input fields for the user and company names
	     */

	    userField = a_SignalPanel.addTextField(
					      "User",
					      "Name of user");
	    userField.setText(rec.fallbackUser);
	    companyField = a_SignalPanel.addTextField(
					      "Company",
					      "Name of company");
	    companyField.setText(rec.fallbackCompany);

	    layoutDialog();

	}

	/**
	 *  Process the action associated with the continue button.
	 */

	@Override
	protected boolean onConfirm()
	{
	    registration.fallbackUser = userField.getText().trim();
	    registration.fallbackCompany = companyField.getText().trim();

	    if (registration.fallbackUser.equals("") || registration.fallbackCompany.equals("")) {
		EditorDialog.showError (this,
			    "You must enter a user name and a company name",
			    "Error");
		return false;
	    }
	    Registration.saveRegistration(registration);
	    return new FullKeyDialog (this, registration).showDialog();
	}
    }

    /**
     *  ConfirmDeregisterDialog asks the user to confirm removing the
     *  registration from this machine.
     */

     private static class ConfirmDeregisterDialog extends RegisterModel {

	private RegistrationInfo	registration;
	private SignalPanel	    a_SignalPanel;
	private String		    productName;
	private JTextField	    keyField;
	private JTextField	    nameField;

	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    RegistrationInfo	rec	Registration record
	 *	    String	prodname	Name of the product
	 */

	ConfirmDeregisterDialog (RegistrationInfo rec, String prodname)
	{

	    super (
		(JFrame) null,
		"Deregister "
		+ prodname,
		"Continue",
		null,
		"Cancel",
		null); // end of superclass call

	    registration = rec;
	    productName = prodname;

	    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    Container	parent = this.getContentPane();

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    /*
	     *  Show the label text.
	     */

	    JTextArea infoText = new JTextArea();
	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append(""
		+ "\nThis program will remove the " + prodname + " registration"
		+ "\nfrom this machine, and provide you with information"
		+ "\nthat will enable you to transfer the registration to"
		+ "\nanother machine."
		+ "\n"
		);
	    infoText.append(""
		+ "\nIF YOU CLICK CONTINUE, YOU WILL NO LONGER BE"
		+ "\nABLE TO RUN " + prodname.toUpperCase() + " ON THIS MACHINE!"
		+ "\n"
		);

	    a_SignalPanel.addComponent(infoText, null);

	    layoutDialog();

	}

	/**
	 *  Process the action associated with the continue button.
	 */

	@Override
	protected boolean onConfirm()
	{
	    registration.startEval();
	    Registration.saveRegistration(registration);
	    /* ----------------------------------------------
	     *	Return true to quit the dialog, false to leave it active.
	     * ---------------------------------------------- */
	    new DeregisterDialog(registration, productName).showDialog();
	    return true;
	}
    }

    /**
     *  DeregisterDialog displays the information needed to transfer
     *  the registration to another machine.
     */

     private static class DeregisterDialog extends ConnectionHandler
	{

	private RegistrationInfo	registration;
	private SignalPanel	    a_SignalPanel;
	private String		    productName;

	/**
	 *  Constructor for this dialog.
	 *
	 *  Arguments:
	 *
	 *	    RegistrationInfo	rec	Registration record
	 *	    String	prodName	Name of the product
	 */

	DeregisterDialog (RegistrationInfo rec, String prodName)
	{

	    super (
		(JFrame) null,
		"Deregister "
		+ prodName,
		true);

	    registration = rec;
	    productName = prodName;

	    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	    Container	parent = this.getContentPane();

	    a_SignalPanel = new SignalPanel();
	    parent.add(a_SignalPanel, "Center");

	    JTextField	userTextField;
	    JTextField	companyTextField;

	    userTextField =
		a_SignalPanel.addTextField(
				      "User",
				      "Name of user");
	    userTextField.setText(rec.userName);
	    userTextField.setEditable(false);

	    companyTextField =
		a_SignalPanel.addTextField(
				      "Company",
				      "Name of company");
	    companyTextField.setText(rec.company);
	    companyTextField.setEditable(false);

	    final JTextField keyField = a_SignalPanel.addTextField(
			    "Transfer key",
			    "Key for transferring registration to another machine");
	    keyField.setText(rec.getFullCode());
	    keyField.setEditable(false);

	    /*
	     *  Show the label text.
	     */

	    JTextArea   infoText = new JTextArea();

	    infoText.setEditable(false);
	    infoText.setBackground(a_SignalPanel.getBackground());
	    infoText.append(""
		+ "\nPlease run " + productName + " on the machine that you want"
		+ "\nto transfer the registration to, and enter the user"
		+ "\nand company names displayed above in the registration"
		+ "\ndialog. This will provide you with a Product ID."
		+ "\n");
	    infoText.append(""
		+ "\nThen send an email to support@examplesoft.example with the"
		+ "\nfollowing information:"
		+ "\n");
	    infoText.append(""
		+ "\nUser name (displayed above)"
		+ "\nCompany name (displayed above)"
		+ "\nTransfer key (displayed above)"
		+ "\nProduct ID (from running " + productName + " on new machine)"
		+ "\n"
		+ "\nWe will then send you a full registration key for the"
		+ "\nnew machine."
		+ "\n");

	    a_SignalPanel.addComponent(infoText, null);

	    /*
	     *	Make an OK button, which closes the dialog.
	     */

	    this.buttonPanel.addButton("OK",
		       "",
		new ActionListener()
	    {
		public void actionPerformed(ActionEvent e)
		{
		    closeDialog();
		}
	    });

	    this.layoutDialog();

	}}

     /*
      *  Subtracts the running time of this session from the time
      *  remaining in the secure store when the program exits.
      */

     private static class ShutdownHook extends Thread
     {
	public void run()
	{
		int	endTime = (int) (System.currentTimeMillis() / 1000);

		int	exitValue = endTime - Registration.startTime;

		try {
			SecureStore.loadStore();
			SecureStore.secondValue -= exitValue;
			if (endTime > SecureStore.firstValue) {
				SecureStore.firstValue = endTime;
			}
			SecureStore.flushStore();
			SecureStore.closeStore();
		} catch (Exception e) {
		}
	}
     }

     /*
      *  Keeps the latest time seen and the seconds remaining in a trial,
      *  stored obscured in an entry of the archive this class was loaded from.
      */

     private static class SecureStore
     {
	static int   firstValue;
	static int   secondValue;

	static ArchiveFile i_TocCompositeNode = null;
	static ArchiveFile.Entry i_CompositeNodeEntry = null;
	static byte[]        i_DataStore = null;

	static void openStore () throws FileNotFoundException
	{
		if (i_TocCompositeNode == null) {
			URL[] classPath = ((URLClassLoader) (new LoaderAnchor()).getClass().getClassLoader()).getURLs();
			URL	loaderUrl = classPath[classPath.length - 1];

			try {
				final URI tocUri = new URI( loaderUrl.toString() );
				final String tocFilename = tocUri.getPath();
				i_TocCompositeNode = new ArchiveFile(tocFilename, "rw");
			} catch (URISyntaxException i_UriSyntaxException) {
				throw new FileNotFoundException(loaderUrl.toString());
			}
		}
		return;
	}

	static void loadStore () throws IOException
	{
		openStore();
		if (i_CompositeNodeEntry == null) {

			i_CompositeNodeEntry = i_TocCompositeNode.getEntry("image/down.png");
			if (i_CompositeNodeEntry == null) {
				throw new IOException();
			}

			i_DataStore = i_CompositeNodeEntry.readData();
			firstValue = readInt(0x21);
			secondValue = readInt(0x25);
		}
		return;
	}

	static void writeInt (int offset, int value)
	{
		i_DataStore[offset + 3] = (byte) (value ^ 0x4A);
		i_DataStore[offset + 1] = (byte) ((value >> 8) ^ 0xB2);
		i_DataStore[offset + 0] = (byte) ((value >> 16) ^ 0x31);
		i_DataStore[offset + 2] = (byte) ((value >> 24) ^ 0x78);
		return;
	}

	static int readInt (int offset)
	{
		return ((i_DataStore[offset + 3] ^ 0x4A) & 0xFF)
		   | (((i_DataStore[offset + 1] ^ 0xB2) & 0xFF) << 8)
		   | (((i_DataStore[offset + 0] ^ 0x31) & 0xFF) << 16)
		   | (((i_DataStore[offset + 2] ^ 0x78) & 0xFF) << 24);
	}

	static void flushStore () throws IOException
	{
		if (i_CompositeNodeEntry != null) {
			writeInt(0x21, firstValue);
			writeInt(0x25, secondValue);
			i_CompositeNodeEntry.writeData(i_DataStore);
		}
		return;
	}

	static void closeStore ()
	{
		if (i_TocCompositeNode != null) {
			i_TocCompositeNode.close();
			i_TocCompositeNode = null;
			i_CompositeNodeEntry = null;
		}
		return;
	}

     }

     /*
      *  Used only to find the class loader of this class.
      */

     private static class LoaderAnchor {}

}
