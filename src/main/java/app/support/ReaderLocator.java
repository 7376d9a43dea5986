package app.support;

import android.content.Context;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Finds the attached U.are.U readers and describes capture results.
 */
public class ReaderLocator {

    /**
     * Shared instance. imageProcessing is a single process-wide setting.
     */
    public static ReaderLocator instance = new ReaderLocator();
    public static Reader.ImageProcessing imageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;

    public ReaderCollection findReaders(Context context) {
        return UareUGlobal.GetReaderCollection(context);
    }

    /**
     * The attached reader of that name, or null.
     */
    public Reader findReader(String name, Context context) {
        for (Reader reader : findReaders(context)) {
            // Exact, case-sensitive name match; the first matching reader wins.
            if (reader.GetDescription().name.equals(name)) {
                return reader;
            }
        }
        return null;
    }

    public static String describeResult(Reader.CaptureResult result) {
        if (result == null) {
            return "No result";
        }
        // A fake finger gets its own text; every other quality is reported by its enum name.
        if (result.quality == Reader.CaptureQuality.FAKE_FINGER) {
            return "Fake finger";
        }
        return "Capture " + result.quality;
    }
}
