package com.pelvenor.sdbeautypicker.dto;

import java.util.List;

/** The request settings of one generation mode, as gson reads them from the mode's JSON. */
public class SdParam {
    public String type;
    public String model;
    public String baseImage;
    public double denoise;
    public int inpaintFill;
    public int inpaintPartial;
    public int sdSize;
    public double cfgScale;
    public int steps;
    public List<CnParam> cn;
}
