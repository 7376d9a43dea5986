/*
 * Reads single values from Java properties files whose paths come from DallaVanConfig. It can read
 * any key from either of two info files, the serial number and device code pair from the device
 * info file, and the check_sum value from that same file; it can also delete that file. Each read
 * opens the file, loads it, returns the value only if it is non-empty, and closes the stream in
 * finally. A missing file or any load error gives null.
 */
package com.telvero.register.device.utilis;

import android.app.Activity;
import android.text.TextUtils;

import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

public class DevicePropertyFile extends Activity implements Serializable {

    /**
     * An empty value and an absent key both return null, so callers cannot tell them apart from
     * each other or from a missing file.
     */
    public String readProperty(String propertyKey) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(DallaVanConfig.uidaiInfoPath);
            // load a properties file
            prop.load(input);
            if (!TextUtils.isEmpty(prop.getProperty(propertyKey))) {
                return prop.getProperty(propertyKey);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A return inside finally overrides the value already chosen in try. If close
                    // fails, the method returns null even when the property was found.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as readProperty, but against uidaiPreProdInfoPath.
     */
    public String readAltProperty(String propertyKey) {
        Properties prop = new Properties();
        InputStream input = null;

        try {

            input = new FileInputStream(DallaVanConfig.uidaiPreProdInfoPath);

            // load a properties file
            prop.load(input);

            if (!TextUtils.isEmpty(prop.getProperty(propertyKey))) {
                return prop.getProperty(propertyKey);
            } else {
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * On success, index 0 holds serial_no and index 1 holds device_code. If either is empty the
     * whole result is null; for example, serial_no=X with no device_code gives null.
     */
    public String[] getSerialAndDeviceCode() {
        Properties prop = new Properties();
        InputStream input = null;
        try {

            String[] deviceInfo = new String[2];

            input = new FileInputStream(DallaVanConfig.deviceInfoPath);

            // load a properties file
            prop.load(input);

            if (TextUtils.isEmpty(prop.getProperty("serial_no"))) {
                return null;
            } else if (TextUtils.isEmpty(prop.getProperty("device_code"))) {
                return null;
            } else {
                deviceInfo[0] = prop.getProperty("serial_no");
                deviceInfo[1] = prop.getProperty("device_code");
                return deviceInfo;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    // Unlike the other readers, a close failure here only logs and does not
                    // replace the result.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns true whenever DallaVanHelper.deleteFile does not throw; it does not check that the
     * file is actually gone.
     */
    public boolean deleteConfigFile() {
        try {
            File file = new File(DallaVanConfig.deviceInfoPath);
            DallaVanHelper.deleteFile(file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }


    /**
     * Reads check_sum from the same device info file that getSerialAndDeviceCode uses.
     */
    public String getCheckSum() {
        Properties prop = new Properties();
        InputStream input = null;
        try {

            input = new FileInputStream(DallaVanConfig.deviceInfoPath);
            // load a properties file
            prop.load(input);
            if (TextUtils.isEmpty(prop.getProperty("check_sum"))) {
                return null;
            } else {
                return prop.getProperty("check_sum");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }



}
