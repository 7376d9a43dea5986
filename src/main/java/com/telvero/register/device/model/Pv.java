/*
 * Maps a Pv element whose otp attribute is required and whose pin attribute is optional, so
 * reading fails without otp but leaves pin null when it is absent.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Pv")
public class Pv {

    @Attribute(name = "otp")
    public String otp;

    @Attribute(name = "pin", required = false)
    public String pin;

    public String getOtp() {
        return otp;
    }

    public String getPin() {
        return pin;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        return "ClassPojo [otp = " + otp + ", pin = " + pin + "]";
    }
}
