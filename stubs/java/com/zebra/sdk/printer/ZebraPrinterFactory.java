// Stand-in for the Zebra Link-OS SDK (not the real library): the printer keeps its drives in a folder and appends what it prints to printed.zpl there.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The printer at MAC address AA:BB:.. lives in {@code <zebra.printer.dir>/AA-BB-..}, by default under
 * java.io.tmpdir/zebra-printer. A file {@code E/LABEL.ZPL} there is the stored format "E:LABEL.ZPL";
 * stored images are written beside it as PNG files. Every print appends the format with its ^FN
 * fields filled in (and every stored image a ^FX note) to {@code printed.zpl}.
 */
public class ZebraPrinterFactory {
    private static final Pattern FIELD = Pattern.compile("\\^FN(\\d+)(?:\"([^\"]*)\")?");

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException {
        if (!(connection instanceof BluetoothConnectionInsecure)) {
            throw new ConnectionException("Unsupported connection");
        }
        String mac = ((BluetoothConnectionInsecure) connection).getMACAddress();
        File root = new File(System.getProperty("zebra.printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "zebra-printer").getPath()));
        return new StandInPrinter(new File(root, mac.replace(':', '-')));
    }

    private static class StandInPrinter implements ZebraPrinter {
        private final File dir;

        StandInPrinter(File dir) {
            this.dir = dir;
        }

        /** "E:label.zpl" is the file E/LABEL.ZPL (names ignore case); a name without a drive is on drive E. */
        private File file(String name) {
            String path = name.toUpperCase(Locale.ROOT);
            int colon = path.indexOf(':');
            return colon < 0 ? new File(dir, "E/" + path)
                    : new File(dir, path.substring(0, colon) + "/" + path.substring(colon + 1));
        }

        private void append(String text) throws ConnectionException {
            try {
                dir.mkdirs();
                Files.write(new File(dir, "printed.zpl").toPath(), text.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new ConnectionException(e.getMessage());
            }
        }

        @Override
        public byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException {
            File f = file(formatPathOnPrinter);
            try {
                return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            } catch (IOException e) {
                throw new ConnectionException(e.getMessage());
            }
        }

        @Override
        public FieldDescriptionData[] getVariableFields(String formatContents) {
            List<FieldDescriptionData> fields = new ArrayList<>();
            Matcher m = FIELD.matcher(formatContents);
            while (m.find()) {
                fields.add(new FieldDescriptionData(Integer.parseInt(m.group(1)), m.group(2)));
            }
            return fields.toArray(new FieldDescriptionData[0]);
        }

        @Override
        public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars)
                throws ConnectionException {
            byte[] format = retrieveFormatFromPrinter(formatPathOnPrinter);
            if (format == null) {
                throw new ConnectionException("No format " + formatPathOnPrinter + " on the printer");
            }
            Matcher m = FIELD.matcher(new String(format, StandardCharsets.UTF_8));
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String value = vars.get(Integer.parseInt(m.group(1)));
                m.appendReplacement(out, Matcher.quoteReplacement("^FD" + (value == null ? "" : value)));
            }
            m.appendTail(out);
            append(out.append('\n').toString());
        }

        @Override
        public void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height)
                throws ConnectionException {
            File f = file(deviceDriveAndFileName);
            f.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), width, height, false);
            try (OutputStream os = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (IOException e) {
                throw new ConnectionException(e.getMessage());
            }
            append("^FXstored image " + deviceDriveAndFileName + " " + width + "x" + height + "^FS\n");
        }
    }
}
