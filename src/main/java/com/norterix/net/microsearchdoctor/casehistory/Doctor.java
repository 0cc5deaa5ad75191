/*
 * Holds one doctor's id and name, read only through getters, for example by the popup doctor list.
 */
package com.norterix.net.microsearchdoctor.casehistory;

/**
 * 医院医生实体类
 */
public class Doctor {
    private String doctor_id;
    private String doctor_name;

    public String getDoctor_id() {
        return doctor_id;
    }

    public String getDoctor_name() {
        return doctor_name;
    }
}
