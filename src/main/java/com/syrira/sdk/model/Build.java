/*
 * Holds six device strings (brand, OS version, model, language, country and carrier), each with a
 * plain getter and setter and no checks. JSONManager.appendData copies each one into every event
 * under its snake_case key; a field never set stays null.
 */
package com.syrira.sdk.model;

/**
 * The device's build values that WParameters collects.
 */
public class Build {

    private String mBrand;
    private String mOsVersion;
    private String mModel;
    private String mLanguage;
    private String mCountry;
    private String mCarrier;

    public String getBrand() {
        return mBrand;
    }

    /**
     * Setters store the value as given, so a later call changes what appendData writes into events
     * from then on.
     */
    public void setBrand(String brand) {
        mBrand = brand;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(String carrier) {
        mCarrier = carrier;
    }
}
