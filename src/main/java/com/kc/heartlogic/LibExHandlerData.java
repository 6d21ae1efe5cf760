/*
 * Pairs a reported exception with a text note; LibExHandler builds the note from a tag and a
 * detail string.
 */
package com.kc.heartlogic;

public class LibExHandlerData {

    public Exception reportableEx;
    public String exData;
    public LibExHandlerData(Exception reportableEx, String exData){
        this.reportableEx=reportableEx;
        this.exData=exData;
    }
}
