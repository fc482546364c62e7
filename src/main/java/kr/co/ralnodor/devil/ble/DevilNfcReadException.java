package kr.co.ralnodor.devil.ble;

/**
 * A failed NFC tag read. DevilNfc catches it and reports only r=false to the read callback.
 */
public class DevilNfcReadException extends Exception {
}
