/*
 * Applies three rooted-device checks in turn and returns true at the first one that matches:
 * test-keys in the build tags, a known su or Superuser path on disk, or output from "which su".
 */
package app.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootDetector {
    /**
     * Kept as a field so the finally block can close the reader opened inside the try.
     */
    public BufferedReader r = null;

    public boolean isRooted() {
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) {
            return true;
        }
        boolean superUserApkExist = false;
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

        // The first existing path is enough to stop searching.
        for (String path : paths) {
            if (new File(path).exists()) {
                superUserApkExist = true;
                break;
            }
        }
        if (superUserApkExist) return true;
        Process process = null;
        try {
            // Any output line means su is on the PATH. Exec failures are caught and fall through
            // to false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            r = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (r.readLine() != null) return true;
        } catch (Throwable t) {
        } finally {
            try {
                if (r != null) r.close();
                // The process is destroyed even when a line was read, so no child process is left
                // running.
                if (process != null) process.destroy();
            } catch (Exception e) {
                // a failed cleanup counts as not rooted
                return false;
            }
        }
        return false;
    }
}
