package com.pelvenor.sdbeautypicker.dto;

/** One ControlNet unit of an SdParam, as gson reads it from a mode's JSON. */
public class CnParam {
    public String cnInputImage;
    public String cnModelKey;
    public String cnModule;
    public double cnWeight;
    public int cnControlMode;
    public double cnModuleParamA;
    public double cnModuleParamB;
}
