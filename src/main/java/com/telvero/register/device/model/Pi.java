package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Demographic identity; every attribute is optional.
 */
@Root(name = "Pi", strict = false)
public class Pi {

    /**
     * An absent attribute leaves its field null. Values stay the raw XML strings, so age and dob
     * are never parsed or checked here.
     */
    @Attribute(name = "ms", required = false)
    public String ms;

    @Attribute(name = "mv", required = false)
    public String mv;

    @Attribute(name = "name", required = false)
    public String name;

    @Attribute(name = "lname", required = false)
    public String lname;

    @Attribute(name = "lmv", required = false)
    public String lmv;

    @Attribute(name = "gender", required = false)
    public String gender;

    @Attribute(name = "dobt", required = false)
    public String dobt;

    @Attribute(name = "email", required = false)
    public String email;

    @Attribute(name = "dob", required = false)
    public String dob;

    @Attribute(name = "age", required = false)
    public String age;

    @Attribute(name = "phone", required = false)
    public String phone;

    public String getMs() {
        return ms;
    }

    public String getMv() {
        return mv;
    }

    public String getName() {
        return name;
    }

    public String getLname() {
        return lname;
    }

    public String getLmv() {
        return lmv;
    }

    public String getGender() {
        return gender;
    }

    public String getDobt() {
        return dobt;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    public String getAge() {
        return age;
    }

    public String getPhone() {
        return phone;
    }
}
