/*
 * Holds a reply's state and its doctors; only the list has a getter.
 */
package com.norterix.net.microsearchdoctor.casehistory;

import java.util.List;

/**
 * 医院医生列表实体类
 */
public class HospitalDoctor {
    private String state;
    private List<Doctor> list;

    public List<Doctor> getList() {
        return list;
    }
}
