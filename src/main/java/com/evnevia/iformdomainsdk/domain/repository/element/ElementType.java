/*
 * Gives each element type a fixed integer code, held as public static final int constants on a
 * holder with a private constructor. Callers pass and compare these plain ints rather than an
 * enum, so nothing at the type level stops an unrelated int from being used as a type code. The
 * codes run from 1 to 50, but not every number in that range is used.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

/**
 * Contains an integer representation of the element types.
 *
 */
public final class ElementType {
    /**
     * Single shared instance. Because the constructor is private, this is the only object of the
     * class, although every code is static and needs no instance to read.
     */
    public final static ElementType INSTANCE = new ElementType();

    /**
     * Private, so code outside the class cannot create instances.
     */
    private ElementType() {
    }

    public final static int TEXT = 1;
    public final static int NUMBER = 2;
    public final static int DATE = 3;
    public final static int TIME = 4;
    public final static int TIMESTAMP = 5;
    public final static int TOGGLE = 6;
    public final static int SELECT = 7;
    public final static int PICK_LIST = 8;
    public final static int MULTI_SELECT = 9;
    public final static int RANGE = 10;
    public final static int IMAGE = 11;
    public final static int SIGNATURE = 12;
    public final static int SOUND = 13;
    public final static int LATLON = 14;
    public final static int QRCODE = 15;
    public final static int LABEL = 16;
    public final static int DIVIDER = 17;
    public final static int PAGE = 18;
    public final static int TEXTAREA = 19;
    public final static int PHONE = 20;
    public final static int SSN = 21;
    public final static int EMAIL = 22;
    public final static int ZIP = 23;
    public final static int ASSIGN_TO = 24;
    public final static int UNIQUE_ID = 25;
    public final static int BARCODE = 26;
    public final static int PAYLEAP = 27;
    public final static int DRAWING = 28;
    public final static int VISIBLE_TAG = 29;
    public final static int LINEA_PRO_MS = 30;
    public final static int RFID = 31;
    public final static int ATTACHMENT = 32;

    /**
     * Codes continue here from 32 with no gap, so this is a new group, not a renumbering.
     */
    public final static int READONLY_VALUE = 33;
    public final static int IDBLUE_SIM = 34;
    public final static int IMAGE_LABEL = 35;
    public final static int IMAGE_SELECT = 36;
    public final static int LOCATION = 37;
    public final static int SOCKET_SCANNER = 38;
    public final static int LINEA_PRO = 39;
    /**
     * Codes jump from 39 to 41 here and from 41 to 44 on the next line, so 40, 42 and 43 match no
     * constant. Code that walks a range of type codes must not assume they are contiguous.
     */
    public final static int THERM_PROBE = 41;
    public final static int MAP = 44;
    public final static int THIRD_PARTY = 45;
    public final static int COUNTER = 46;
    public final static int TIMER = 47;
    public final static int STINGRAY = 48;

    /**
     * Codes 49 and 50 follow directly after 48.
     */
    public final static int FILE_UPLOAD = 49;
    public final static int LOOKUP = 50;
}
